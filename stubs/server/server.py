#!/usr/bin/env python3
"""Stand-in for the app's backend: its REST API (accounts, hubs, invitations, preferences, client
seed, upload keys, badges, upgrades), the CouchDB-style group databases and the sync gateway that
replication talks to, S3 object storage, the config plist and the TLS log intake.

One program, Python standard library only, state in memory. It listens on 127.0.0.1:
443 and 4984 (https), 80 (http: the plist host, and /_admin for tests) and 20000 (TLS log lines),
and routes by Host header and path. Chat accounts and rosters go to prosody through prosodyctl.
"""
import argparse
import base64
import hashlib
import json
import os
import plistlib
import re
import secrets
import socketserver
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

API_HOSTS = {"api.service.example", "api.sample-backend.example", "api.sample-service.example",
             "api.tasks.example", "api.groupsync.example", "service.example"}
COUCH_HOSTS = {"couch.service.example", "replica.example", "replica.server.example",
               "s2couch.example", "sync.service.example", "sg.sample-host.example"}
PLIST_HOSTS = {"www.plist-host.example", "config-api.example"}
CHAT_DOMAIN = "chat.messaging.example"
SYNC_GATEWAY = "sync_gateway"
NOTIFICATION_FLAGS = ("receivePostNotifications", "receiveEventNotifications",
                      "receiveNewTaskNotifications", "receiveCompletedTaskNotifications",
                      "receiveAllTaskNotifications")

LOCK = threading.Condition(threading.RLock())  # guards all state; notified on database changes
ARGS = None


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def new_id():
    return secrets.token_hex(16)


class HttpError(Exception):
    def __init__(self, status, body, headers=None):
        super().__init__(body)
        self.status, self.body, self.headers = status, body, headers or {}


def require(cond, status, body):
    if not cond:
        raise HttpError(status, body)


# ---------------------------------------------------------------------------------------------
# Databases: documents with revision trees, CouchDB style

def generation(rev):
    return int(rev.split("-", 1)[0])


class Db:
    def __init__(self, name):
        self.name = name
        self.docs = {}   # id -> {"revs": {revid: [parent, body or None, deleted]}, "seq": int}
        self.seq = 0
        self.local = {}
        self.deleted = False

    def leaves(self, docid):
        revs = self.docs[docid]["revs"]
        parents = {r[0] for r in revs.values()}
        return [r for r in revs if r not in parents]

    def winner(self, docid):
        if docid not in self.docs:
            return None
        revs = self.docs[docid]["revs"]
        return max(self.leaves(docid), key=lambda r: (not revs[r][2], generation(r), r))

    def history(self, docid, rev):
        revs, out = self.docs[docid]["revs"], []
        while rev:
            out.append(rev)
            rev = revs[rev][0] if rev in revs else None
        return out

    def insert(self, docid, history, body, deleted):
        """Inserts a revision with its history (newest first), as forceInsert does."""
        doc = self.docs.setdefault(docid, {"revs": {}, "seq": 0})
        revs = doc["revs"]
        if history[0] in revs and revs[history[0]][1] is not None:
            return False
        created = not revs
        for i, rev in enumerate(history):
            parent = history[i + 1] if i + 1 < len(history) else None
            if rev not in revs:
                revs[rev] = [parent, None, False]
            elif revs[rev][0] is None:
                revs[rev][0] = parent
        revs[history[0]][1:] = [body, bool(deleted)]
        self.seq += 1
        doc["seq"] = self.seq
        LOCK.notify_all()
        on_inserted(self, docid, body, created)
        return True

    def new_rev(self, docid, parent, body, deleted=False):
        digest = hashlib.md5(json.dumps([parent, deleted, body], sort_keys=True).encode()).hexdigest()
        rev = "%d-%s" % (generation(parent) + 1 if parent else 1, digest)
        self.insert(docid, [rev] + (self.history(docid, parent) if parent else []), body, deleted)
        return rev

    def current(self, docid):
        rev = self.winner(docid)
        if rev is None or self.docs[docid]["revs"][rev][2]:
            return None
        return self.docs[docid]["revs"][rev][1]

    def edit(self, docid, changes):
        """Server-side edit: a new revision on the winning one with the given properties set
        (a None value removes the property)."""
        old = self.current(docid)
        body = dict(old or {})
        for key, value in changes.items():
            if value is None:
                body.pop(key, None)
            else:
                body[key] = value
        if old is None or body != old:
            self.new_rev(docid, self.winner(docid), body)

    def revision(self, docid, rev=None, revs=False):
        doc = self.docs.get(docid)
        entry = doc and doc["revs"].get(rev or self.winner(docid))
        if entry is None or entry[1] is None and not entry[2]:
            raise HttpError(404, {"error": "not_found", "reason": "missing"})
        if entry[2] and rev is None:
            raise HttpError(404, {"error": "not_found", "reason": "deleted"})
        rev = rev or self.winner(docid)
        out = dict(entry[1] or {}, _id=docid, _rev=rev)
        if entry[2]:
            out["_deleted"] = True
        if revs:
            out["_revisions"] = {"start": generation(rev),
                                 "ids": [r.split("-", 1)[1] for r in self.history(docid, rev)]}
        return out


# ---------------------------------------------------------------------------------------------
# State

USERS = {}        # id -> user record
EMAILS = {}       # email -> user id
GROUPS = {}       # id -> group record
INVITATIONS = {}  # id -> invitation record
DBS = {SYNC_GATEWAY: Db(SYNC_GATEWAY)}
S3 = {}           # (bucket, key) -> {"type", "data", "acl"}
UPLOAD_KEYS = {}  # access key id -> {"secret", "token"}
RESETS = {}       # password reset token -> user id
LOG_LINES = []
MAIL = []         # what the backend would have e-mailed


def password_hash(salt, password):
    return hashlib.sha256((salt + password).encode()).hexdigest()


def set_password(user, password):
    user["salt"] = secrets.token_hex(8)
    user["hash"] = password_hash(user["salt"], password)


def check_auth(handler, status):
    """The user named by the Basic Authorization header, if its password matches."""
    header = handler.headers.get("Authorization", "")
    try:
        name, password = base64.b64decode(header.split(" ", 1)[1]).decode().split(":", 1)
    except Exception:
        raise HttpError(status, "missing credentials", {"WWW-Authenticate": 'Basic realm="hub"'})
    user = USERS.get(name)
    if user is None or password_hash(user["salt"], password) != user["hash"]:
        raise HttpError(status, "wrong user name or password", {"WWW-Authenticate": 'Basic realm="hub"'})
    return user


def user_groups(uid):
    return [g for g in GROUPS.values() if uid in g["members"] and not g["deleted"]]


def member_group(gid, user):
    group = GROUPS.get(gid)
    require(group is not None and not group["deleted"], 404, "no such hub")
    require(user["id"] in group["members"], 403, "not a member of this hub")
    return group


def group_db(group):
    return DBS["group_" + group["id"]]


def user_doc(user):
    return {"type": "User", "fullName": user["fullName"], "email": user["email"],
            "profileImage": user.get("profileImage"), "timeZone": user.get("timeZone"),
            "createdAt": user["createdAt"], "paid": user["paid"],
            "groupIds": [g["id"] for g in user_groups(user["id"])]}


def sync_group_ids(uids):
    """The user documents in a user's hubs name all of that user's hubs (the app follows joins and
    losses of hubs from them)."""
    for uid in uids:
        groups = user_groups(uid)
        for group in groups:
            group_db(group).edit(uid, {"groupIds": [g["id"] for g in groups]})


def group_json(group):
    doc = group_db(group).current(group["id"]) or {}
    return {"_id": group["id"], "type": "Group", "name": group["name"],
            "createdAt": group["createdAt"], "updatedAt": doc.get("updatedAt", group["createdAt"])}


def edit_group_doc(group, user, changes):
    changes = dict(changes, updatedAt=now())
    if user is not None:
        changes["updatedBy"] = user["id"]
    group_db(group).edit(group["id"], changes)


def invitation_json(inv):
    out = {k: inv[k] for k in ("groupId", "inviterId", "inviterName", "inviterEmail",
                               "emailAddresses", "phoneNumbers", "status", "ignored",
                               "resendCount", "createdAt", "createdBy", "updatedAt", "updatedBy")}
    out.update(_id=inv["id"], type="Invitation", groupName=GROUPS[inv["groupId"]]["name"])
    return out


def save_invitation(inv, user):
    inv["updatedAt"], inv["updatedBy"] = now(), user["id"]
    group = GROUPS[inv["groupId"]]
    if not group["deleted"]:
        body = invitation_json(inv)
        del body["_id"], body["ignored"]
        body["isDeleted"] = inv["status"] == "CANCELLED"
        group_db(group).edit(inv["id"], body)


def pending_for(email, uid=None):
    return [i for i in INVITATIONS.values()
            if i["status"] == "INVITED" and email in i["emailAddresses"]
            and not GROUPS[i["groupId"]]["deleted"] and uid not in GROUPS[i["groupId"]]["members"]]


def mail(to, kind, **fields):
    MAIL.append(dict(fields, to=to, kind=kind, at=now()))


def on_inserted(db, docid, body, created):
    """A new Activity document counts as unseen for the hub's other members (badges)."""
    if created and body and body.get("type") == "Activity" and db.name.startswith("group_"):
        group = GROUPS.get(db.name[len("group_"):])
        for uid in group["members"] if group else []:
            if uid != body.get("createdBy"):
                badges = USERS[uid]["badges"]
                badges[group["id"]] = badges.get(group["id"], 0) + 1


# ---------------------------------------------------------------------------------------------
# Chat accounts and rosters, through prosody's admin shell

def lua_str(text):
    return '"' + "".join(chr(b) if chr(b).isalnum() else "\\%03d" % b for b in text.encode()) + '"'


def prosody(lines):
    if not ARGS.prosody_config:
        return
    proc = subprocess.run(["prosodyctl", "--config", ARGS.prosody_config, "shell"],
                          input="\n".join(lines) + "\n", capture_output=True, text=True)
    errors = [l for l in proc.stdout.splitlines() if l.startswith("! ")]
    if proc.returncode or errors:
        print("prosodyctl failed: %s %s %s" % (lines, errors, proc.stderr), file=sys.stderr)


def chat_password(user, password, create):
    jid = lua_str(user["id"] + "@" + CHAT_DOMAIN)
    prosody(["user:%s(%s, %s)" % ("create" if create else "password", jid, lua_str(password))])


def sync_rosters(uids):
    """Each of these users gets exactly the members of their hubs as contacts, subscription both."""
    want = []
    for uid in sorted(set(uids)):
        contacts = sorted({m for g in user_groups(uid) for m in g["members"]} - {uid})
        want.append("[%s]={%s}" % (lua_str(uid), ",".join(lua_str(c) for c in contacts)))
    prosody(["> local rm = require 'core.rostermanager'; local h = %s; "
             "for u, cs in pairs({%s}) do local r = rm.load_roster(u, h); local set, changed = {}, {}; "
             "for _, c in ipairs(cs) do set[c .. '@' .. h] = true end; "
             "for jid in pairs(r) do if jid and not set[jid] then r[jid] = nil; changed[#changed + 1] = jid end end; "
             "for jid in pairs(set) do if not r[jid] then r[jid] = { subscription = 'both', groups = {} }; "
             "changed[#changed + 1] = jid end end; "
             "if #changed > 0 then assert(rm.save_roster(u, h, r)); "
             "for _, jid in ipairs(changed) do rm.roster_push(u, h, jid) end end end; return 'rosters synced'"
             % (lua_str(CHAT_DOMAIN), ",".join(want))])


# ---------------------------------------------------------------------------------------------
# REST API

def api_lookup(h, q, body):
    email = q.get("email", [""])[0].strip().lower()
    uid = EMAILS.get(email)
    invites = any(not i["ignored"] for i in pending_for(email, uid))
    if uid:
        return 200, {"_id": uid, "hasInvites": invites}
    with open(ARGS.plist, "rb") as f:
        config = plistlib.load(f)
    suffix = "HasPendingInvites" if invites else ""
    raise HttpError(404, {"error": "not_found"}, {
        "Signuptitle": config.get("signupTitleText" + suffix, ""),
        "Signupbutton": config.get("signupButtonText" + suffix, ""),
        "Hasinvites": "true" if invites else "false"})


def api_create_user(h, q, body):
    email = str(body.get("email", "")).strip().lower()
    password, name = body.get("password"), body.get("fullName")
    require("@" in email and password and name, 400, "email, password and fullName are required")
    require(email not in EMAILS, 409, json.dumps({"code": 1, "error": "account_exists"}))
    user = {"id": new_id(), "email": email, "fullName": name, "createdAt": now(), "paid": False,
            "testVariant": body.get("testVariant"), "activated": False, "pushTokens": [],
            "badges": {}, "groupOrder": [], "preferences": {}, "purchases": []}
    set_password(user, password)
    USERS[user["id"]], EMAILS[email] = user, user["id"]
    chat_password(user, password, True)
    return 200, {"_id": user["id"], "email": email, "fullName": name, "createdAt": user["createdAt"]}


def api_get_user(h, q, body, uid):
    user = check_auth(h, 403)
    require(user["id"] == uid, 403, "not this user")
    out = dict(user_doc(user), _id="org.couchdb.user:" + uid, name=user["fullName"],
               groupIds=[g["id"] for g in user_groups(uid)])
    return 200, {k: v for k, v in out.items() if v is not None}


def api_update_user(h, q, body, uid):
    user = check_auth(h, 403)
    require(user["id"] == uid, 403, "not this user")
    changes = {k: body[k] for k in ("fullName", "email", "profileImage", "timeZone") if k in body}
    if "email" in changes:
        email = str(changes["email"]).strip().lower()
        require("@" in email, 400, "invalid email")
        require(EMAILS.get(email, uid) == uid, 409, "email in use")
        del EMAILS[user["email"]]
        EMAILS[email] = changes["email"] = email
    user.update(changes)
    for group in user_groups(uid):
        group_db(group).edit(uid, changes)
    return 200, {}


def record_purchase(user, body):
    require(body.get("subscription") and body.get("androidPurchaseToken"), 400, "no purchase")
    user["purchases"].append(dict(body, at=now()))


def api_upgrade_user(h, q, body, uid):
    user = check_auth(h, 403)
    require(user["id"] == uid, 403, "not this user")
    record_purchase(user, body)
    user["paid"] = True
    for group in user_groups(uid):
        group_db(group).edit(uid, {"paid": True})
    return 200, {"paid": True}


def api_activate_user(h, q, body):
    check_auth(h, 403)["activated"] = True
    return 200, {}


def api_reset_password(h, q, body):
    uid = EMAILS.get(str(body.get("email", "")).strip().lower())
    require(uid, 404, "no account for that email")
    token = new_id()
    RESETS[token] = uid
    mail(USERS[uid]["email"], "passwordReset", token=token)
    return 200, {}


def api_complete_reset(h, q, body, token):
    uid, password = RESETS.get(token), body.get("password")
    require(uid, 404, "unknown or used reset token")
    require(password, 400, "password is required")
    del RESETS[token]
    set_password(USERS[uid], password)
    chat_password(USERS[uid], password, False)
    return 200, {}


def api_upload_keys(h, q, body):
    key = "ASIA" + secrets.token_hex(8).upper()
    UPLOAD_KEYS[key] = {"secret": secrets.token_urlsafe(30), "token": secrets.token_urlsafe(60)}
    return 200, {"AccessKeyId": key, "SecretAccessKey": UPLOAD_KEYS[key]["secret"],
                 "SessionToken": UPLOAD_KEYS[key]["token"],
                 "Expiration": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() + 3600))}


def api_push_token(h, q, body):
    user = check_auth(h, 403)
    require(body.get("token"), 400, "token is required")
    entry = {"platform": body.get("platform"), "token": body["token"]}
    if entry not in user["pushTokens"]:
        user["pushTokens"].append(entry)
    return 200, {}


def api_badges(h, q, body):
    user = check_auth(h, 403)
    return 200, {g["id"]: user["badges"].get(g["id"], 0) for g in user_groups(user["id"])}


def api_update_badge(h, q, body):
    user = check_auth(h, 403)
    group = member_group(body.get("groupId"), user)
    user["badges"][group["id"]] = max(0, user["badges"].get(group["id"], 0) + int(body.get("delta", 0)))
    return 200, {}


def group_order(user):
    ids = [g["id"] for g in user_groups(user["id"])]
    return [i for i in user["groupOrder"] if i in ids] + [i for i in ids if i not in user["groupOrder"]]


def api_get_order(h, q, body):
    return 200, {"sortedGroupIds": group_order(check_auth(h, 403))}


def api_set_order(h, q, body):
    user = check_auth(h, 403)
    require(isinstance(body.get("sortedGroupIds"), list), 400, "sortedGroupIds is required")
    user["groupOrder"] = [str(i) for i in body["sortedGroupIds"]]
    return 200, {}


def api_get_prefs(h, q, body, gid):
    user = check_auth(h, 403)
    member_group(gid, user)
    prefs = user["preferences"].get(gid, {})
    return 200, dict({f: prefs.get(f, True) for f in NOTIFICATION_FLAGS}, groupId=gid)


def api_set_prefs(h, q, body, gid):
    user = check_auth(h, 403)
    member_group(gid, user)
    prefs = user["preferences"].setdefault(gid, {})
    prefs.update({f: bool(body[f]) for f in NOTIFICATION_FLAGS if f in body})
    return 200, {}


def api_client_seed(h, q, body):
    user, out = check_auth(h, 403), {}
    for group in user_groups(user["id"]):
        db, revs = group_db(group), []
        for docid in db.docs:
            rev = db.revision(docid, db.winner(docid), revs=True)
            rev["_revisions"] = db.history(docid, rev["_rev"])
            revs.append(rev)
        out[group["id"]] = revs
    return 200, out


def api_pending(h, q, body):
    user = check_auth(h, 403)
    return 200, [invitation_json(i) for i in pending_for(user["email"], user["id"])]


def api_create_invitations(h, q, body):
    user = check_auth(h, 403)
    for item in body.get("invitations", []):
        group = member_group(item.get("groupId"), user)
        emails = [str(e).strip().lower() for e in item.get("emailAddresses") or []]
        phones = [str(p) for p in item.get("phoneNumbers") or []]
        require(emails or phones, 400, "an invitation needs an email address or phone number")
        inv = {"id": new_id(), "groupId": group["id"], "inviterId": user["id"],
               "inviterName": item.get("inviterName") or user["fullName"],
               "inviterEmail": item.get("inviterEmail") or user["email"], "emailAddresses": emails,
               "phoneNumbers": phones, "status": "INVITED", "ignored": False, "resendCount": 0,
               "createdAt": now(), "createdBy": user["id"]}
        INVITATIONS[inv["id"]] = inv
        save_invitation(inv, user)
        mail(emails + phones, "invitation", invitationId=inv["id"], groupName=group["name"])
    return 200, {}


def inviter_invitation(h, inv_id):
    user = check_auth(h, 403)
    inv = INVITATIONS.get(inv_id)
    require(inv is not None, 404, "no such invitation")
    member_group(inv["groupId"], user)
    return user, inv


def api_cancel_invitation(h, q, body, inv_id):
    user, inv = inviter_invitation(h, inv_id)
    inv["status"] = "CANCELLED"
    save_invitation(inv, user)
    return 200, {}


def api_resend_invitation(h, q, body):
    user, inv = inviter_invitation(h, str(body.get("inviteId")))
    require(inv["status"] == "INVITED", 400, "invitation is not pending")
    inv["resendCount"] += 1
    save_invitation(inv, user)
    mail(inv["emailAddresses"] + inv["phoneNumbers"], "invitation", invitationId=inv["id"],
         groupName=GROUPS[inv["groupId"]]["name"])
    return 200, {}


def own_invitations(user, ids):
    require(isinstance(ids, list), 400, "ids is required")
    out = []
    for inv_id in ids:
        inv = INVITATIONS.get(inv_id)
        require(inv is not None, 404, "no such invitation")
        require(user["email"] in inv["emailAddresses"], 403, "not invited")
        out.append(inv)
    return out


def api_accept(h, q, body):
    user = check_auth(h, 403)
    accepted = []
    for inv in own_invitations(user, body.get("ids")):
        group = GROUPS[inv["groupId"]]
        if group["deleted"]:
            raise HttpError(400, "group_deleted")
        require(inv["status"] in ("INVITED", "ACCEPTED"), 400, "invitation was cancelled")
        inv["status"], inv["ignored"] = "ACCEPTED", False
        if user["id"] not in group["members"]:
            join(group, user)
        save_invitation(inv, user)
        accepted.append(group_json(group))
    return 200, {"acceptedGroups": accepted}


def api_ignore(h, q, body):
    user = check_auth(h, 403)
    invs = own_invitations(user, body.get("ids"))
    for inv in invs:
        inv["ignored"] = True
    return 200, {"invitationIds": [i["id"] for i in invs]}


def join(group, user):
    group["members"].append(user["id"])
    group_db(group).edit(user["id"], user_doc(user))
    edit_group_doc(group, None, {"userIds": list(group["members"])})
    sync_group_ids([user["id"]])
    sync_rosters(group["members"])


def api_create_group(h, q, body):
    user = check_auth(h, 403)
    name = str(body.get("name", "")).strip()
    require(name, 400, "name is required")
    gid = new_id()
    group = GROUPS[gid] = {"id": gid, "name": name, "createdBy": user["id"], "createdAt": now(),
                           "members": [], "deleted": False, "paid": False, "purchases": []}
    DBS["group_" + gid] = Db("group_" + gid)
    doc = {"type": "Group", "name": name, "userIds": [], "createdBy": user["id"],
           "createdAt": group["createdAt"], "updatedAt": group["createdAt"], "paid": False}
    if user.get("testVariant"):
        doc["testVariantName"] = user["testVariant"]
    group_db(group).edit(gid, doc)
    join(group, user)
    return 200, group_json(group)


def api_update_group(h, q, body, gid):
    user = check_auth(h, 403)
    group = member_group(gid, user)
    changes = {k: body[k] for k in ("name", "coverImage") if body.get(k)}
    group.update({k: v for k, v in changes.items() if k == "name"})
    edit_group_doc(group, user, changes)
    return 200, group_json(group)


def api_delete_group(h, q, body, gid):
    user = check_auth(h, 403)
    group = member_group(gid, user)
    require(group["createdBy"] == user["id"], 403, "only the hub's creator may delete it")
    group["deleted"] = True
    DBS.pop("group_" + gid).deleted = True
    LOCK.notify_all()
    sync_group_ids(group["members"])
    sync_rosters(group["members"])
    return 200, {}


def api_remove_member(h, q, body, gid, uid):
    user = check_auth(h, 403)
    group = member_group(gid, user)
    require(uid == user["id"] or group["createdBy"] == user["id"], 403, "only the hub's creator may remove others")
    require(uid in group["members"], 404, "not a member")
    group["members"].remove(uid)
    edit_group_doc(group, user, {"userIds": list(group["members"])})
    sync_group_ids([uid])
    sync_rosters(group["members"] + [uid])
    return 200, {}


def api_activate_group(h, q, body, gid):
    group = member_group(gid, check_auth(h, 403))
    if not (group_db(group).current(gid) or {}).get("trackedActivation"):
        edit_group_doc(group, None, {"trackedActivation": True})
    return 200, {}


def api_upgrade_group(h, q, body, gid):
    user = check_auth(h, 403)
    group = member_group(gid, user)
    record_purchase(user, body)
    group["paid"] = True
    group["purchases"].append(user["id"])
    edit_group_doc(group, user, {"paid": True})
    return 200, {"paid": True}


API_ROUTES = [(m, re.compile("^%s$" % p), f) for m, p, f in [
    ("GET", "users", api_lookup), ("POST", "users", api_create_user),
    ("POST", "users/activate", api_activate_user),
    ("GET", "users/([^/]+)", api_get_user), ("POST", "users/([^/]+)", api_update_user),
    ("POST", "users/([^/]+)/upgrade", api_upgrade_user),
    ("POST", "password/reset", api_reset_password), ("POST", "password/reset/([^/]+)", api_complete_reset),
    ("GET", "uploadKeys", api_upload_keys), ("POST", "deviceTokens", api_push_token),
    ("GET", "badges", api_badges), ("POST", "updateBadge", api_update_badge),
    ("GET", "preferences", api_get_order), ("POST", "preferences", api_set_order),
    ("GET", "preferences/([^/]+)", api_get_prefs), ("POST", "preferences/([^/]+)", api_set_prefs),
    ("GET", "clientSeed", api_client_seed), ("GET", "pendingInvitations", api_pending),
    ("POST", "invitations", api_create_invitations), ("POST", "invitations/userResend", api_resend_invitation),
    ("DELETE", "invitations/([^/]+)", api_cancel_invitation),
    ("POST", "acceptInvitations", api_accept), ("POST", "ignoreInvitations", api_ignore),
    ("POST", "groups", api_create_group), ("POST", "groups/([^/]+)", api_update_group),
    ("DELETE", "groups/([^/]+)", api_delete_group),
    ("DELETE", "groups/([^/]+)/members/([^/]+)", api_remove_member),
    ("POST", "groups/([^/]+)/activate", api_activate_group),
    ("POST", "groups/([^/]+)/upgrade", api_upgrade_group)]]


def api(h, method, path, q, body):
    path = path.strip("/")
    for m, pattern, func in API_ROUTES:
        match = pattern.match(path)
        if match and m == method:
            return func(h, q, body if isinstance(body, dict) else {}, *map(unquote, match.groups()))
    raise HttpError(404, "no such endpoint")


# ---------------------------------------------------------------------------------------------
# Replication endpoints (see tools/PROTOCOL.md): group_<id> databases and the sync gateway

def visible(db, user, body):
    """Sync gateway channels: a user sees the documents they wrote or that are addressed to them."""
    return db.name != SYNC_GATEWAY or body is not None and user["id"] in (body.get("createdBy"), body.get("receiverId"))


def couch_db(h, name):
    user = check_auth(h, 401)
    db = DBS.get(name)
    require(db is not None, 404, {"error": "not_found", "reason": "no_db_file"})
    if name != SYNC_GATEWAY:
        require(user["id"] in GROUPS[name[len("group_"):]]["members"], 403,
                {"error": "forbidden", "reason": "not a member of this hub"})
    return user, db


def changes(db, user, since, limit):
    rows = []
    for docid, doc in sorted(db.docs.items(), key=lambda d: d[1]["seq"]):
        winner = db.winner(docid)
        if doc["seq"] > since and visible(db, user, doc["revs"][winner][1]):
            row = {"seq": doc["seq"], "id": docid, "changes": [{"rev": r} for r in db.leaves(docid)]}
            if doc["revs"][winner][2]:
                row["deleted"] = True
            rows.append(row)
    return rows[:limit] if limit else rows


def couch(h, method, path, q, body):
    parts = path.lstrip("/").split("/")
    user, db = couch_db(h, unquote(parts[0]))
    rest = [p for p in parts[1:] if p]
    arg = lambda name, default=None: q.get(name, [default])[0]
    if not rest and method == "GET":
        return 200, {"db_name": db.name, "update_seq": db.seq, "doc_count": len(db.docs)}
    if rest == ["_changes"] and method == "GET":
        since, limit = int(arg("since", "0") or 0), int(arg("limit", "0") or 0)
        deadline = time.time() + int(arg("timeout", "60000")) / 1000.0
        rows = changes(db, user, since, limit)
        while not rows and arg("feed") == "longpoll" and not db.deleted and time.time() < deadline:
            LOCK.wait(deadline - time.time())
            rows = changes(db, user, since, limit)
        return 200, {"results": rows, "last_seq": rows[-1]["seq"] if rows else max(since, db.seq)}
    if rest == ["_revs_diff"] and method == "POST":
        out = {}
        for docid, revs in body.items():
            missing = [r for r in revs if r not in db.docs.get(docid, {}).get("revs", {})]
            if missing:
                out[docid] = {"missing": missing}
        return 200, out
    if rest == ["_bulk_docs"] and method == "POST":
        out = []
        for doc in body.get("docs", []):
            docid, props = doc["_id"], {k: v for k, v in doc.items() if not k.startswith("_")}
            if body.get("new_edits", True) is False:
                revs = doc.get("_revisions")
                history = (["%d-%s" % (revs["start"] - i, d) for i, d in enumerate(revs["ids"])]
                           if revs else [doc["_rev"]])
                db.insert(docid, history, props, doc.get("_deleted", False))
                out.append({"id": docid, "rev": history[0]})
            elif doc.get("_rev") != db.winner(docid):
                out.append({"id": docid, "error": "conflict", "reason": "Document update conflict."})
            else:
                out.append({"id": docid, "rev": db.new_rev(docid, doc.get("_rev"), props, doc.get("_deleted", False))})
        return 201, out
    if rest[0] == "_local" and len(rest) > 1:
        local_id = unquote("/".join(rest[1:]))
        if method == "PUT":
            db.local[local_id] = body
            return 201, {"id": "_local/" + local_id, "ok": True, "rev": "0-1"}
        if method == "GET":
            require(local_id in db.local, 404, {"error": "not_found", "reason": "missing"})
            return 200, dict(db.local[local_id], _id="_local/" + local_id)
    if method == "GET" and not rest[0].startswith("_"):
        doc = db.revision(unquote("/".join(rest)), arg("rev"), arg("revs") == "true")
        require(visible(db, user, db.docs[doc["_id"]]["revs"][db.winner(doc["_id"])][1]), 403,
                {"error": "forbidden", "reason": "not in your channels"})
        return 200, doc
    raise HttpError(404, {"error": "not_found", "reason": "no such endpoint"})


# ---------------------------------------------------------------------------------------------
# S3: objects stored by PUT, served at https://<bucket>.s3.amazonaws.com/<key> and
# https://s3.amazonaws.com/<bucket>/<key>

def s3_error(status, code):
    raise HttpError(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>%s</Code></Error>" % code,
                    {"Content-Type": "application/xml"})


def aws_chunked(data):
    out, pos = b"", 0
    while True:
        end = data.index(b"\r\n", pos)
        size = int(data[pos:end].split(b";")[0], 16)
        if size == 0:
            return out
        out += data[end + 2:end + 2 + size]
        pos = end + 4 + size


def s3(h, method, host, path, raw):
    if host == "s3.amazonaws.com":
        bucket, _, key = path.lstrip("/").partition("/")
    else:
        bucket, key = host[:-len(".s3.amazonaws.com")], path.lstrip("/")
    key = unquote(key)
    if method == "PUT":
        found = re.search(r"(?:Credential=|AWS )([A-Z0-9]+)[/:]", h.headers.get("Authorization", ""))
        issued = UPLOAD_KEYS.get(found.group(1)) if found else None
        if issued is None or h.headers.get("x-amz-security-token") != issued["token"]:
            s3_error(403, "InvalidAccessKeyId")
        if "aws-chunked" in h.headers.get("Content-Encoding", "") or \
                h.headers.get("x-amz-content-sha256", "").startswith("STREAMING-"):
            raw = aws_chunked(raw)
        S3[bucket, key] = {"data": raw, "type": h.headers.get("Content-Type", "binary/octet-stream"),
                           "acl": h.headers.get("x-amz-acl", "private")}
        return 200, b"", {"ETag": '"%s"' % hashlib.md5(raw).hexdigest()}
    if method in ("GET", "HEAD"):
        obj = S3.get((bucket, key))
        if obj is None:
            s3_error(404, "NoSuchKey")
        if obj["acl"] != "public-read":
            s3_error(403, "AccessDenied")
        return 200, obj["data"], {"Content-Type": obj["type"], "ETag": '"%s"' % hashlib.md5(obj["data"]).hexdigest()}
    s3_error(405, "MethodNotAllowed")


# ---------------------------------------------------------------------------------------------
# HTTP front

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        super().setup()
        if isinstance(self.connection, ssl.SSLSocket):
            self.connection.settimeout(30)
            self.connection.do_handshake()
            self.connection.settimeout(None)

    def handle_one(self):
        url = urlsplit(self.path)
        host = self.headers.get("Host", "").rsplit(":", 1)[0].lower()
        raw = self.read_body()
        q = parse_qs(url.query)
        if host == "s3.amazonaws.com" or host.endswith(".s3.amazonaws.com"):
            return s3(self, self.command, host, url.path, raw)
        if host in PLIST_HOSTS and self.command in ("GET", "HEAD"):
            require(url.path in ("/hubUpgradeProper.plist", "/configuration"), 404, "not found")
            with open(ARGS.plist, "rb") as f:
                return 200, f.read(), {"Content-Type": "application/x-plist"}
        if host in ("127.0.0.1", "localhost") and url.path.startswith("/_admin/"):
            require(self.server.server_port == 80, 404, "not found")
            admin = {"/_admin/logs": LOG_LINES, "/_admin/mail": MAIL}
            require(url.path in admin, 404, "not found")
            return 200, admin[url.path]
        body = None
        if raw:
            try:
                text = raw.decode("utf-8")
            except UnicodeDecodeError:
                text = raw.decode("iso-8859-1")
            try:
                body = json.loads(text)
            except ValueError:
                raise HttpError(400, "body is not JSON")
        if host in COUCH_HOSTS:
            return couch(self, self.command, url.path, q, body)
        if host in API_HOSTS:
            return api(self, self.command, url.path, q, body)
        raise HttpError(404, "unknown host " + host)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def respond(self):
        headers = {}
        try:
            with LOCK:
                result = self.handle_one()
            status, body = result[:2]
            headers = result[2] if len(result) > 2 else {}
        except HttpError as e:
            status, body, headers = e.status, e.body, e.headers
        except Exception as e:
            import traceback
            traceback.print_exc()
            status, body = 500, "server error: %r" % e
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body).encode(), "application/json; charset=utf-8"
        elif isinstance(body, str):
            body, ctype = body.encode(), "text/plain; charset=utf-8"
        else:
            ctype = "application/octet-stream"
        self.send_response(status)
        headers.setdefault("Content-Type", ctype)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = respond


class Quiet:
    """Connections dropped during the TLS handshake (port probes) are not worth a traceback."""
    daemon_threads = allow_reuse_address = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError, TimeoutError)):
            super().handle_error(request, client_address)


class Server(Quiet, ThreadingHTTPServer):
    pass


class Intake(Quiet, socketserver.ThreadingTCPServer):
    pass


class LogIntake(socketserver.StreamRequestHandler):
    """TLS line intake: every line received is kept."""

    def setup(self):
        self.request = self.server.context.wrap_socket(self.request, server_side=True)
        super().setup()

    def handle(self):
        for line in self.rfile:
            with LOCK:
                LOG_LINES.append(line.rstrip(b"\r\n").decode("utf-8", "replace"))


def main():
    global ARGS
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--cert", required=True, help="PEM file with the certificate and its key")
    parser.add_argument("--plist", default=os.path.join(here, "config.plist"))
    parser.add_argument("--prosody-config", help="prosody config for chat accounts (prosodyctl shell)")
    parser.add_argument("--bind", default="127.0.0.1")
    ARGS = parser.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(ARGS.cert)
    servers = []
    for port, tls in ((443, True), (4984, True), (80, False)):
        server = Server((ARGS.bind, port), Handler)
        if tls:
            server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(server)
    intake = Intake((ARGS.bind, 20000), LogIntake)
    intake.context = context
    servers.append(intake)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("backend stand-in listening on %s ports 443 4984 80 20000" % ARGS.bind, flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
