-- Prosody configuration for the app's chat server (XMPP on 127.0.0.1:5222, domain
-- chat.messaging.example). HUB_CHAT_DIR names the run directory (data, pid, log, admin socket).
local dir = assert(os.getenv("HUB_CHAT_DIR"), "HUB_CHAT_DIR not set")

run_as_root = true

pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
admin_socket = dir .. "/prosody.sock"
certificates = dir .. "/certs"
log = { info = dir .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
plugin_paths = { os.getenv("HUB_CHAT_MODULES") }
modules_enabled = { "roster", "saslauth", "disco", "ping", "presence", "message", "admin_shell", "posix", "legacy_delay" }
modules_disabled = { "s2s", "tls" }
authentication = "internal_hashed"
storage = "internal"
-- Smack 3.2.1 logs in with SASL PLAIN; no TLS on this local-only port
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost "chat.messaging.example"
