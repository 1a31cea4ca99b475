-- Part of the chat stand-in: a message kept for an offline user also gets the legacy delay stamp
-- (XEP-0091, jabber:x:delay, the one Smack 3.2.1's DelayInformation and so the app read), beside
-- the XEP-0203 stamp that mod_offline adds when it delivers the message.
local datetime = require "util.datetime";

module:hook("message/offline/handle", function(event)
	event.stanza:tag("x", { xmlns = "jabber:x:delay", from = module.host, stamp = datetime.legacy() }):up();
end, 1);
