// A small working replacement for the chat service that com.core.base.utils.api.Api talks to: the
// in-memory store and every endpoint Api calls, answering with the fields that Api's callers and
// the parsers in com.core.base.parsers read. ChatServer carries the HTTPS side. Nothing is seeded.
//
// Answers: {"status":"success","message":...,"data":...} (lists add "page"/"pages" or "loadMore");
// errors: {"status":"error","message":...,"data":[{"key":FIELD,"value":TEXT}, ...]} with HTTP 200,
// so BaseApiResponseParser.getValidations() and AuthenticationParser read them; a wrong basic auth
// gets HTTP 401, an unknown endpoint 404.
package com.renroria.stubs.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatService {

    static final int PAGE_SIZE = 20;
    /** friend_status as com.core.base.database.models.User numbers it; NONE: no relation at all. */
    static final int REQUEST = 0, PENDING = 1, APPROVED = 2, REJECTED = 3, BLOCKED = 4, NONE = -1;
    /** status_type of every member when a message is stored (AudioMessageStatus.Status SENT). */
    static final int STATUS_SENT = 1;
    static final int STATUS_HIGHEST = 4;
    static final String BASIC_AUTH = "Basic " + Base64.getEncoder()
            .encodeToString("developer:API_PASSWORD".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    static final List<String> SETTINGS = Arrays.asList("friend_request_notification",
            "new_message_notification", "group_message_notification", "headphone_sound");
    /** Params every call carries (Api base params and RenroRiaApp's extras), not call data. */
    static final Set<String> BASE_PARAMS = new HashSet<>(Arrays.asList("source", "user_token", "version", "time_zone"));
    private static final Pattern ID_PATH = Pattern.compile("(.*)/(\\d+)");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._]{3,30}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    //region types
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    static final class Request {
        final String method, path, host, authorization;
        final Map<String, String> params;
        final Map<String, Part> files;

        Request(String method, String path, String host, String authorization, Map<String, String> params,
                Map<String, Part> files) {
            this.method = method;
            this.path = path;
            this.host = host;
            this.authorization = authorization;
            this.params = params;
            this.files = files;
        }

        String get(String key) {
            String value = params.get(key);
            return value == null ? null : value.trim();
        }

        boolean has(String key) {
            return get(key) != null && !get(key).isEmpty() && !"null".equals(get(key));
        }

        /** Indexed params as ApiUtils.generateArrayParams sends them: key[0], key[1], ... */
        List<String> array(String key) {
            TreeMap<Integer, String> values = new TreeMap<>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                Matcher m = Pattern.compile(Pattern.quote(key) + "\\[(\\d+)]").matcher(e.getKey());
                if (m.matches()) values.put(Integer.parseInt(m.group(1)), e.getValue().trim());
            }
            return new ArrayList<>(values.values());
        }
    }

    /** A non-JSON answer: an audio file or a photo. */
    static final class Binary {
        final String type;
        final byte[] data;

        Binary(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Map<String, Object> body;

        Failure(int code, Map<String, Object> body) {
            super(String.valueOf(body.get("message")));
            this.code = code;
            this.body = body;
        }
    }

    private static final class User {
        long id;
        String token, syncToken, fbId, phone, email = "", name = "", username = "", photo = "", birthday = "",
                gender = "", country = "", locality = "", adminArea = "", lat = "", lng = "", deviceToken;
        boolean verifiedPhone;
        final Set<Long> friends = new HashSet<>(), blocked = new HashSet<>(), removedSuggestions = new HashSet<>();
        final Set<String> fbFriends = new HashSet<>(), contacts = new HashSet<>(), purchaseTokens = new HashSet<>();
        final Set<String> unlocked = new LinkedHashSet<>();
        final Map<String, Integer> settings = new LinkedHashMap<>();
    }

    private static final class Conversation {
        long id, ownerId, createdAt, updatedAt, activity;
        String name = "", photo = "", syncToken = "";
        boolean group;
        int status = 1;
        final Set<Long> members = new LinkedHashSet<>(), muted = new HashSet<>(), hidden = new HashSet<>();
        final List<Message> messages = new ArrayList<>();
    }

    private static final class Message {
        long id, conversationId, ownerId, duration, createdAt;
        int type, effectType;
        String token = "", syncToken = "", text = "";
        byte[] audio;
        /** user id -> {user_messages_id, status_type} */
        final Map<Long, long[]> statuses = new LinkedHashMap<>();
    }
    //endregion

    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<Long, Conversation> mConversations = new LinkedHashMap<>();
    private final Map<Long, Message> mMessages = new HashMap<>();
    private final Map<Long, Part> mUploads = new HashMap<>();
    /** "from>to": a friend request waiting, and one the receiver rejected. */
    private final Set<String> mRequests = new HashSet<>(), mRejected = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final SimpleDateFormat mDates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private long mNextId = 1, mNextActivity = 1;
    /** The https://HOST/api/v1/ the current request came to; audio and photo urls point there. */
    private String mUrlPrefix = "";

    Object handle(Request r) {
        String route = r.path;
        long id = -1;
        Matcher m = ID_PATH.matcher(route);
        if (m.matches()) {
            route = m.group(1) + "/{id}";
            id = Long.parseLong(m.group(2));
        }
        // the audio download (Api.getMessageAudioFile) and photos (Picasso) come without basic auth
        boolean open = route.equals("message/{id}") || route.equals("files/{id}")
                || (route.equals("message") && r.authorization == null);
        if (!open && !BASIC_AUTH.equals(r.authorization)) throw new Failure(401, error("Unauthorized."));
        mUrlPrefix = "https://" + r.host + "/api/v1/";
        switch (r.method + " " + route) {
            case "POST auth/fblogin": return facebookLogin(r);
            case "POST auth/phonelogin": return phoneLogin(r);
            case "POST auth/setup-account": return saveProfile(r, auth(r), true);
            case "POST auth/register-device": return registerDevice(r);
            case "POST profile/save": return saveProfile(r, auth(r), false);
            case "POST profile/save-username": return saveUsername(r);
            case "POST profile/validate-phone": return validatePhone(r);
            case "GET settings": return ok("", auth(r).settings);
            case "POST settings/save": return saveSettings(r);
            case "GET friends": return friends(r);
            case "GET friends/search": return search(r);
            case "POST friends/request": return friendRequest(r);
            case "POST friends/approve": return approve(r);
            case "POST friends/reject": return reject(r);
            case "GET friends/suggestions": return suggestions(r);
            case "POST friends/remove-suggestion": return removeSuggestion(r);
            case "GET friends/contact-list": return contactList(r);
            case "POST friends/fb-friends": return facebookFriends(r);
            case "POST user/block": return block(r);
            case "POST user/unblock": return unblock(r);
            case "GET user/blocked-users": return blockedUsers(r);
            case "POST user/location": return saveLocation(r);
            case "GET user/unlocked-items": return ok("", items(auth(r)));
            case "POST user/purchases": return savePurchases(r);
            case "GET user/{id}": return userById(r, id);
            case "GET users/get": return users(r);
            case "GET conversations": return conversations(r);
            case "GET conversations/{id}": return ok("", conversationJson(conversation(id, auth(r)), auth(r)));
            case "POST conversations/create": return createConversation(r);
            case "POST conversations/edit-group/{id}": return editGroup(r, id);
            case "POST conversations/add-members": return addMembers(r);
            case "POST conversations/leave-group/{id}": return leaveGroup(r, id);
            case "POST conversations/delete-group/{id}": return deleteGroup(r, id);
            case "POST conversations/mute-group/{id}": return muteGroup(r, id);
            case "GET messages/{id}": return messages(r, id);
            case "POST messages/create": return createMessage(r);
            case "POST messages/message-state": return messageState(r);
            case "GET message": return open ? audioFile(r, number(r, "message_id")) : message(r);
            case "GET message/{id}": return audioFile(r, id);
            case "GET files/{id}": return upload(id);
            default: throw new Failure(404, error("Unknown endpoint " + r.method + " " + r.path));
        }
    }

    //region answers
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Map<String, Object> ok(String message, Object data) {
        return obj("status", "success", "message", message, "data", data);
    }

    /** An error body; keysAndTexts are field/text pairs for the "data" validations. */
    static Map<String, Object> error(String message, String... keysAndTexts) {
        List<Object> validations = new ArrayList<>();
        for (int i = 0; i + 1 < keysAndTexts.length; i += 2)
            validations.add(obj("key", keysAndTexts[i], "value", keysAndTexts[i + 1]));
        return obj("status", "error", "message", message, "data", validations);
    }

    private static Failure fail(String message, String... keysAndTexts) {
        return new Failure(200, error(message, keysAndTexts));
    }

    /** Throws the collected field errors, if any. */
    private static void check(List<String> errors) {
        if (!errors.isEmpty()) throw fail(errors.get(1), errors.toArray(new String[0]));
    }

    private static Map<String, Object> page(List<Object> all, int page) {
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min(all.size(), (Math.max(page, 1) - 1) * PAGE_SIZE);
        Map<String, Object> answer = ok("", new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE))));
        answer.put("page", Math.max(page, 1));
        answer.put("pages", pages);
        return answer;
    }

    private String now(long millis) {
        return mDates.format(new Date(millis));
    }

    private String token() {
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String clean(String value) {
        return value == null || "null".equals(value) ? "" : value.trim();
    }

    private Map<String, Object> authJson(User u) {
        return obj("user_token", u.token, "id", u.id, "email", u.email, "name", u.name, "photo", u.photo,
                "birthday", u.birthday, "gender", u.gender, "username", u.username,
                "phone", u.phone == null ? "" : u.phone, "country", u.country,
                "verified_phone", u.verifiedPhone ? 1 : 0, "verified_email", 0,
                "complete_profile", u.name.isEmpty() || u.username.isEmpty());
    }

    private Map<String, Object> userJson(User u, User viewer) {
        return obj("id", u.id, "name", u.name, "username", u.username, "photo", u.photo,
                "friend_status", relation(viewer, u), "country", u.country, "sync_token", u.syncToken);
    }

    private List<Object> usersJson(List<User> users, User viewer) {
        List<Object> list = new ArrayList<>();
        for (User u : users) list.add(userJson(u, viewer));
        return list;
    }

    private Map<String, Object> items(User u) {
        return obj("items", new ArrayList<>(u.unlocked));
    }
    //endregion

    //region users and sign-in
    private User auth(Request r) {
        User u = r.get("user_token") == null ? null : mTokens.get(r.get("user_token"));
        if (u == null) throw fail("Invalid user token.", "user_token", "Invalid user token.");
        return u;
    }

    private User user(String id, String key) {
        User u = null;
        try {
            u = mUsers.get(Long.parseLong(id));
        } catch (NumberFormatException | NullPointerException ignored) {
        }
        if (u == null) throw fail("User not found.", key, "User not found.");
        return u;
    }

    private static long number(Request r, String key) {
        try {
            return Long.parseLong(r.get(key));
        } catch (NumberFormatException | NullPointerException e) {
            throw fail("The " + key + " field must be a number.", key, "The " + key + " field must be a number.");
        }
    }

    private User newUser() {
        User u = new User();
        u.id = mNextId++;
        u.token = token();
        u.syncToken = token();
        for (String key : SETTINGS) u.settings.put(key, 1);
        mUsers.put(u.id, u);
        mTokens.put(u.token, u);
        return u;
    }

    /** "+" and the digits; a number without "+" needs the prefix in front of it. Null if not valid. */
    private static String fullPhone(String prefix, String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("\\D", "");
        if (!phone.trim().startsWith("+")) {
            if (prefix == null || prefix.replaceAll("\\D", "").isEmpty()) return null;
            digits = prefix.replaceAll("\\D", "") + digits.replaceFirst("^0+", "");
        }
        return digits.length() < 6 ? null : "+" + digits;
    }

    private User byPhone(String phone) {
        for (User u : mUsers.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private Object facebookLogin(Request r) {
        List<String> errors = new ArrayList<>();
        if (!r.has("fb_id")) Collections.addAll(errors, "fb_id", "The Facebook id is missing.");
        if (!r.has("fb_token")) Collections.addAll(errors, "fb_token", "The Facebook token is missing.");
        check(errors);
        String email = clean(r.get("email"));
        User found = null;
        for (User u : mUsers.values()) {
            if (r.get("fb_id").equals(u.fbId)) found = u;
            else if (found == null && !email.isEmpty() && email.equalsIgnoreCase(u.email)) found = u;
        }
        if (found == null) {
            found = newUser();
            found.email = email;
            found.name = clean(r.get("name"));
            found.photo = clean(r.get("photo"));
            found.birthday = clean(r.get("birthday"));
            found.gender = clean(r.get("gender"));
        }
        found.fbId = r.get("fb_id");
        return ok("Signed in.", authJson(found));
    }

    private Object phoneLogin(Request r) {
        String phone = fullPhone(r.get("phone_prefix"), r.get("phone"));
        List<String> errors = new ArrayList<>();
        if (phone == null) Collections.addAll(errors, "phone", "The phone number is not valid.");
        if (!r.has("verification_id")) Collections.addAll(errors, "verification_id", "The phone number is not verified.");
        check(errors);
        User u = byPhone(phone);
        if (u == null) {
            u = newUser();
            u.phone = phone;
        }
        u.verifiedPhone = true;
        return ok("Signed in.", authJson(u));
    }

    private Object validatePhone(Request r) {
        User me = auth(r);
        String phone = fullPhone(null, r.get("phone"));
        List<String> errors = new ArrayList<>();
        if (phone == null) Collections.addAll(errors, "phone", "Enter the number with its country code, e.g. +40 721 234 567.");
        else if (byPhone(phone) != null && byPhone(phone) != me)
            Collections.addAll(errors, "phone", "This phone number belongs to another account.");
        if (!r.has("verification_id")) Collections.addAll(errors, "verification_id", "The phone number is not verified.");
        check(errors);
        me.phone = phone;
        me.verifiedPhone = true;
        return ok("Phone number verified.", authJson(me));
    }

    private void checkUsername(User me, String username, List<String> errors) {
        if (username == null || !USERNAME.matcher(username).matches()) {
            Collections.addAll(errors, "username", "The username needs 3 to 30 letters, digits, dots or underscores.");
            return;
        }
        for (User u : mUsers.values())
            if (u != me && username.equalsIgnoreCase(u.username)) {
                Collections.addAll(errors, "username", "This username is already taken.");
                return;
            }
    }

    /** Account setup (first sign-in, also with the Facebook data) and profile save. */
    private Object saveProfile(Request r, User me, boolean setup) {
        List<String> errors = new ArrayList<>();
        String name = r.params.containsKey("name") ? clean(r.get("name")) : me.name;
        if (name.isEmpty()) Collections.addAll(errors, "name", "The name field is required.");
        else if (name.length() > 50) Collections.addAll(errors, "name", "The name may have at most 50 characters.");
        String username = r.params.containsKey("username") ? clean(r.get("username")) : null;
        if (username != null && !username.equals(me.username)) checkUsername(me, username, errors);
        String email = clean(r.get("email"));
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) Collections.addAll(errors, "email", "The email address is not valid.");
        String phone = null;
        if (!setup && r.has("phone")) {
            // a number typed without "+" that ends the stored one is the stored one
            phone = me.phone != null && !r.get("phone").startsWith("+")
                    && contactDigits(r.get("phone")).length() >= 6 && me.phone.endsWith(contactDigits(r.get("phone")))
                    ? me.phone : fullPhone(null, r.get("phone"));
            if (phone == null) Collections.addAll(errors, "phone", "Enter the number with its country code, e.g. +40 721 234 567.");
            else if (byPhone(phone) != null && byPhone(phone) != me)
                Collections.addAll(errors, "phone", "This phone number belongs to another account.");
        }
        Part photo = r.files.get("photo");
        if (photo != null && photo.data.length == 0) Collections.addAll(errors, "photo", "The photo is empty.");
        check(errors);
        me.name = name;
        if (username != null) me.username = username;
        if (me.username.isEmpty()) me.username = freeUsername(name);
        if (r.params.containsKey("email")) me.email = email;
        if (r.params.containsKey("birthday")) me.birthday = clean(r.get("birthday"));
        if (r.params.containsKey("gender")) me.gender = clean(r.get("gender"));
        if (r.has("fb_id")) me.fbId = r.get("fb_id");
        if (phone != null && !phone.equals(me.phone)) {
            me.phone = phone;
            me.verifiedPhone = false;
        }
        if (photo != null) me.photo = store(photo);
        else if (r.has("photo")) me.photo = r.get("photo");
        me.syncToken = token();
        return ok(setup ? "Your account is ready." : "Profile saved.", authJson(me));
    }

    private String freeUsername(String name) {
        String base = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        if (base.length() < 3) base = "user" + base;
        String username = base;
        for (int i = 2; ; i++) {
            boolean taken = false;
            for (User u : mUsers.values()) taken |= username.equalsIgnoreCase(u.username);
            if (!taken) return username;
            username = base + i;
        }
    }

    private Object saveUsername(Request r) {
        User me = auth(r);
        List<String> errors = new ArrayList<>();
        checkUsername(me, clean(r.get("username")), errors);
        check(errors);
        me.username = clean(r.get("username"));
        return ok("Username saved.", authJson(me));
    }

    private Object registerDevice(Request r) {
        User me = auth(r);
        String deviceToken = r.has("device_token") ? r.get("device_token") : r.get("token");
        if (deviceToken == null || deviceToken.isEmpty())
            throw fail("The device token is missing.", "device_token", "The device token is missing.");
        me.deviceToken = deviceToken;
        return ok("Device registered.", obj("device_token", deviceToken));
    }

    private Object saveSettings(Request r) {
        User me = auth(r);
        for (String key : SETTINGS) if (r.params.containsKey(key)) me.settings.put(key, "1".equals(r.get(key)) ? 1 : 0);
        return ok("Settings saved.", me.settings);
    }

    private Object saveLocation(Request r) {
        User me = auth(r);
        me.lat = clean(r.get("lat"));
        me.lng = clean(r.get("lng"));
        me.locality = clean(r.get("locality"));
        me.adminArea = clean(r.get("admin_area"));
        if (r.has("country_code")) me.country = r.get("country_code").toUpperCase(Locale.US);
        return ok("Location saved.", null);
    }

    private Object savePurchases(Request r) {
        User me = auth(r);
        List<String> products = r.array("product_id"), tokens = r.array("purchase_token");
        if (products.isEmpty()) throw fail("No purchase was sent.", "product_id", "No purchase was sent.");
        for (int i = 0; i < products.size(); i++) {
            if (!products.get(i).isEmpty()) me.unlocked.add(products.get(i));
            if (i < tokens.size()) me.purchaseTokens.add(tokens.get(i));
        }
        return ok("Purchases saved.", items(me));
    }

    private Object userById(Request r, long id) {
        User me = auth(r);
        return ok("", userJson(user(String.valueOf(id), "id"), me));
    }

    private Object users(Request r) {
        User me = auth(r);
        List<User> users = new ArrayList<>();
        for (String id : r.array("users")) users.add(user(id, "users"));
        if (users.isEmpty()) throw fail("No users were asked for.", "users", "No users were asked for.");
        return ok("", usersJson(users, me));
    }
    //endregion

    //region friends and blocks
    private static String pair(User from, User to) {
        return from.id + ">" + to.id;
    }

    private boolean blockedEitherWay(User a, User b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    private int relation(User viewer, User u) {
        if (viewer == null || viewer == u) return APPROVED;
        if (viewer.blocked.contains(u.id)) return BLOCKED;
        if (viewer.friends.contains(u.id)) return APPROVED;
        if (mRequests.contains(pair(viewer, u))) return PENDING;
        if (mRequests.contains(pair(u, viewer))) return REQUEST;
        if (mRejected.contains(pair(viewer, u))) return REJECTED;
        return NONE;
    }

    private void makeFriends(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        mRequests.remove(pair(a, b));
        mRequests.remove(pair(b, a));
        mRejected.remove(pair(a, b));
        mRejected.remove(pair(b, a));
    }

    /** Incoming requests first, then friends, then requests sent; with page and pages. */
    private Object friends(Request r) {
        User me = auth(r);
        List<User> list = new ArrayList<>();
        for (int wanted : new int[]{REQUEST, APPROVED, PENDING})
            for (User u : sortedByName(mUsers.values())) if (u != me && relation(me, u) == wanted) list.add(u);
        return page(usersJson(list, me), r.has("page") ? (int) number(r, "page") : 1);
    }

    private static List<User> sortedByName(java.util.Collection<User> users) {
        List<User> list = new ArrayList<>(users);
        list.sort(Comparator.comparing((User u) -> u.name.toLowerCase(Locale.ROOT)).thenComparingLong(u -> u.id));
        return list;
    }

    private Object search(Request r) {
        User me = auth(r);
        String keyword = clean(r.get("keyword")).toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) throw fail("Type something to search for.", "keyword", "Type something to search for.");
        List<User> found = new ArrayList<>();
        for (User u : sortedByName(mUsers.values()))
            if (u != me && !blockedEitherWay(me, u) && !u.name.isEmpty()
                    && (u.name.toLowerCase(Locale.ROOT).contains(keyword) || u.username.toLowerCase(Locale.ROOT).contains(keyword)))
                found.add(u);
        return ok("", usersJson(found, me));
    }

    private Object friendRequest(Request r) {
        User me = auth(r);
        String username = clean(r.get("username"));
        User to = null;
        for (User u : mUsers.values()) if (!username.isEmpty() && username.equalsIgnoreCase(u.username)) to = u;
        if (to == null || blockedEitherWay(me, to)) throw fail("User not found.", "username", "There is no user with this username.");
        if (to == me) throw fail("That is you.", "username", "You can't send a friend request to yourself.");
        if (me.friends.contains(to.id)) throw fail("Already friends.", "username", "You are already friends.");
        if (mRequests.contains(pair(me, to))) throw fail("Request already sent.", "username", "You already sent a request to this user.");
        String message;
        if (mRequests.contains(pair(to, me))) {
            makeFriends(me, to);
            message = "You are now friends.";
        } else {
            mRequests.add(pair(me, to));
            mRejected.remove(pair(me, to));
            message = "Friend request sent.";
        }
        return ok(message, userJson(to, me));
    }

    /** A waiting request, or the one-to-one conversation a stranger started, makes them friends. */
    private Object approve(Request r) {
        User me = auth(r);
        User from = user(r.get("friend_id"), "friend_id");
        if (!mRequests.contains(pair(from, me)) && oneToOne(me, from) == null)
            throw fail("There is no request from this user.", "friend_id", "There is no request from this user.");
        if (blockedEitherWay(me, from)) throw fail("This user is blocked.", "friend_id", "This user is blocked.");
        makeFriends(me, from);
        return ok("Friend request approved.", userJson(from, me));
    }

    /** outsider=true: declines a stranger's one-to-one conversation, which is then hidden for me. */
    private Object reject(Request r) {
        User me = auth(r);
        User from = user(r.get("friend_id"), "friend_id");
        Conversation conversation = "true".equals(r.get("outsider")) ? oneToOne(me, from) : null;
        if (!mRequests.remove(pair(from, me)) && conversation == null)
            throw fail("There is no request from this user.", "friend_id", "There is no request from this user.");
        mRejected.add(pair(from, me));
        if (conversation != null) conversation.hidden.add(me.id);
        return ok("Friend request rejected.", userJson(from, me));
    }

    /** Everyone set up and unrelated, ranked: Facebook friend, in my contacts, same town, same country. */
    private Object suggestions(Request r) {
        final User me = auth(r);
        List<User> candidates = new ArrayList<>();
        for (User u : mUsers.values())
            if (u != me && !u.name.isEmpty() && relation(me, u) != APPROVED && relation(me, u) != PENDING
                    && relation(me, u) != REQUEST && !blockedEitherWay(me, u) && !me.removedSuggestions.contains(u.id))
                candidates.add(u);
        candidates.sort(Comparator.comparingInt((User u) -> -score(me, u)).thenComparingLong(u -> -u.id));
        return ok("", usersJson(candidates.subList(0, Math.min(PAGE_SIZE, candidates.size())), me));
    }

    private int score(User me, User u) {
        int score = 0;
        if ((u.fbId != null && me.fbFriends.contains(u.fbId)) || (me.fbId != null && u.fbFriends.contains(me.fbId))) score += 8;
        if (u.phone != null && matchesContact(me.contacts, u.phone)) score += 4;
        if (!me.locality.isEmpty() && me.locality.equalsIgnoreCase(u.locality)) score += 2;
        if (!me.country.isEmpty() && me.country.equals(u.country)) score += 1;
        return score;
    }

    private Object removeSuggestion(Request r) {
        User me = auth(r);
        me.removedSuggestions.add(user(r.get("friend_id"), "friend_id").id);
        return ok("Suggestion removed.", null);
    }

    private static String contactDigits(String contact) {
        return contact.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    /** A contact matches when its digits, without leading zeros, end the full number (6+ digits). */
    private static boolean matchesContact(Set<String> contacts, String phone) {
        for (String c : contacts) if (c.length() >= 6 && phone.endsWith(c)) return true;
        return false;
    }

    /** The people among my phone contacts, with the contact's number as from_agenda. */
    private Object contactList(Request r) {
        User me = auth(r);
        List<Object> found = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (String contact : r.array("contacts")) {
            String digits = contactDigits(contact);
            if (digits.length() < 6) continue;
            me.contacts.add(digits);
            for (User u : mUsers.values())
                if (u != me && u.phone != null && u.phone.endsWith(digits) && !blockedEitherWay(me, u) && seen.add(u.id)) {
                    Map<String, Object> json = userJson(u, me);
                    json.put("phone", u.phone);
                    json.put("from_agenda", contact);
                    found.add(json);
                }
        }
        return ok("", found);
    }

    /** Keeps the Facebook ids (digit runs) found in whatever form the friend list is sent. */
    private Object facebookFriends(Request r) {
        User me = auth(r);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (BASE_PARAMS.contains(e.getKey())) continue;
            Matcher m = Pattern.compile("\\d{5,}").matcher(e.getValue());
            while (m.find()) me.fbFriends.add(m.group());
        }
        return ok("Facebook friends saved.", null);
    }

    private Object block(Request r) {
        User me = auth(r);
        User u = user(r.get("friend_id"), "friend_id");
        if (u == me) throw fail("You can't block yourself.", "friend_id", "You can't block yourself.");
        me.blocked.add(u.id);
        me.friends.remove(u.id);
        u.friends.remove(me.id);
        mRequests.remove(pair(me, u));
        mRequests.remove(pair(u, me));
        return ok("User blocked.", userJson(u, me));
    }

    private Object unblock(Request r) {
        User me = auth(r);
        User u = user(r.get("friend_id"), "friend_id");
        if (!me.blocked.remove(u.id)) throw fail("This user is not blocked.", "friend_id", "This user is not blocked.");
        return ok("User unblocked.", userJson(u, me));
    }

    private Object blockedUsers(Request r) {
        User me = auth(r);
        List<User> list = new ArrayList<>();
        for (User u : sortedByName(mUsers.values())) if (me.blocked.contains(u.id)) list.add(u);
        return ok("", usersJson(list, me));
    }
    //endregion

    //region conversations
    private Conversation oneToOne(User a, User b) {
        for (Conversation c : mConversations.values())
            if (!c.group && c.members.contains(a.id) && c.members.contains(b.id) && c.status == 1) return c;
        return null;
    }

    private Conversation conversation(long id, User me) {
        Conversation c = mConversations.get(id);
        if (c == null || !c.members.contains(me.id))
            throw fail("Conversation not found.", "conversation_id", "Conversation not found.");
        return c;
    }

    private Conversation group(long id, User me, boolean ownerOnly) {
        Conversation c = conversation(id, me);
        if (!c.group || c.status != 1) throw fail("This is not an active group.", "conversation_id", "This is not an active group.");
        if (ownerOnly && c.ownerId != me.id) throw fail("Only the group's owner can do this.");
        return c;
    }

    private void touch(Conversation c) {
        c.updatedAt = System.currentTimeMillis();
        c.activity = mNextActivity++;
    }

    private boolean visible(Conversation c, User me) {
        if (!c.members.contains(me.id) || c.hidden.contains(me.id)) return false;
        if (!c.group) for (long id : c.members) if (me.blocked.contains(id)) return false;
        return true;
    }

    private Map<String, Object> conversationJson(Conversation c, User me) {
        List<User> members = new ArrayList<>();
        User other = null;
        for (long id : c.members) {
            members.add(mUsers.get(id));
            if (id != me.id) other = mUsers.get(id);
        }
        // A one-to-one conversation is named and pictured after the other person, as each side sees it.
        String name = c.group || other == null ? c.name : other.name;
        String photo = c.group || other == null ? c.photo : other.photo;
        Map<String, Object> json = obj("id", c.id, "name", name, "photo", photo, "is_group", c.group ? 1 : 0,
                "conversation_status", c.status, "members", usersJson(members, me), "owner_id", c.ownerId,
                "stranger", !c.group && c.ownerId != me.id && !me.friends.contains(c.ownerId),
                "sync_token", c.syncToken, "created_at", now(c.createdAt), "updated_at", now(c.updatedAt),
                "mute_group", c.muted.contains(me.id) ? 1 : 0);
        if (!c.messages.isEmpty()) json.put("last_message", messageJson(c.messages.get(c.messages.size() - 1)));
        return json;
    }

    /**
     * Newest activity first. "below" pages past the anchor conversation_id (older), "over" gives the
     * page just above it (newer); without an anchor the newest page. loadMore: for "below" whether
     * older ones remain; for "over" always true, since newer ones can arrive at any time.
     */
    private Object conversations(Request r) {
        User me = auth(r);
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : mConversations.values()) if (visible(c, me)) list.add(c);
        list.sort(Comparator.comparingLong((Conversation c) -> -c.activity));
        int anchor = -1;
        if (r.has("conversation_id"))
            for (int i = 0; i < list.size(); i++) if (list.get(i).id == number(r, "conversation_id")) anchor = i;
        boolean over = "over".equals(r.get("type"));
        List<Conversation> rest = anchor < 0 ? list : over ? list.subList(0, anchor) : list.subList(anchor + 1, list.size());
        List<Conversation> page = over && anchor >= 0 ? rest.subList(Math.max(0, rest.size() - PAGE_SIZE), rest.size())
                : rest.subList(0, Math.min(PAGE_SIZE, rest.size()));
        List<Object> data = new ArrayList<>();
        for (Conversation c : page) data.add(conversationJson(c, me));
        Map<String, Object> answer = ok("", data);
        answer.put("loadMore", over || rest.size() > page.size());
        return answer;
    }

    private List<User> members(Request r, User me, List<String> errors) {
        List<User> users = new ArrayList<>();
        for (String id : r.array("users")) {
            User u = null;
            try {
                u = mUsers.get(Long.parseLong(id));
            } catch (NumberFormatException ignored) {
            }
            if (u == null) Collections.addAll(errors, "users", "User not found.");
            else if (u != me && blockedEitherWay(me, u)) Collections.addAll(errors, "users", "You can't talk with " + u.name + ".");
            else if (!users.contains(u)) users.add(u);
        }
        return users;
    }

    /** One-to-one (is_group=0: me and one other) or a group; users[] holds all members. */
    private Object createConversation(Request r) {
        User me = auth(r);
        boolean group = "1".equals(r.get("is_group"));
        List<String> errors = new ArrayList<>();
        List<User> users = members(r, me, errors);
        users.remove(me);
        if (users.isEmpty() && errors.isEmpty()) Collections.addAll(errors, "users", "Choose someone to talk with.");
        if (!group && users.size() > 1) Collections.addAll(errors, "users", "A one-to-one conversation has one other member.");
        if (group && clean(r.get("name")).isEmpty()) Collections.addAll(errors, "name", "The group name is required.");
        check(errors);
        for (Conversation c : mConversations.values())
            if (c.ownerId == me.id && r.has("sync_token") && r.get("sync_token").equals(c.syncToken))
                return ok("Conversation created.", conversationJson(c, me));
        if (!group) {
            Conversation existing = oneToOne(me, users.get(0));
            if (existing != null) {
                existing.hidden.remove(me.id);
                return ok("Conversation found.", conversationJson(existing, me));
            }
        }
        Conversation c = new Conversation();
        c.id = mNextId++;
        c.ownerId = me.id;
        c.group = group;
        c.name = group ? clean(r.get("name")) : "";
        c.syncToken = r.has("sync_token") ? r.get("sync_token") : token();
        c.members.add(me.id);
        for (User u : users) c.members.add(u.id);
        if (r.files.get("photo") != null) c.photo = store(r.files.get("photo"));
        c.createdAt = System.currentTimeMillis();
        touch(c);
        mConversations.put(c.id, c);
        return ok("Conversation created.", conversationJson(c, me));
    }

    private Object editGroup(Request r, long id) {
        User me = auth(r);
        Conversation c = group(id, me, true);
        if (r.params.containsKey("name") && clean(r.get("name")).isEmpty())
            throw fail("The group name is required.", "name", "The group name is required.");
        Part photo = r.files.get("photo");
        if (photo != null && photo.data.length == 0) throw fail("The photo is empty.", "photo", "The photo is empty.");
        if (r.params.containsKey("name")) c.name = clean(r.get("name"));
        if (photo != null) c.photo = store(photo);
        touch(c);
        return ok("Group saved.", conversationJson(c, me));
    }

    private Object addMembers(Request r) {
        User me = auth(r);
        Conversation c = group(number(r, "conversation_id"), me, false);
        List<String> errors = new ArrayList<>();
        List<User> users = members(r, me, errors);
        if (users.isEmpty() && errors.isEmpty()) Collections.addAll(errors, "users", "Choose someone to add.");
        check(errors);
        for (User u : users) {
            c.members.add(u.id);
            c.hidden.remove(u.id);
        }
        touch(c);
        return ok("Members added.", conversationJson(c, me));
    }

    /** The owner's leaving hands the group to the next member; the last one out closes it. */
    private Object leaveGroup(Request r, long id) {
        User me = auth(r);
        Conversation c = group(id, me, false);
        c.members.remove(me.id);
        c.muted.remove(me.id);
        if (c.members.isEmpty()) c.status = 0;
        else if (c.ownerId == me.id) c.ownerId = c.members.iterator().next();
        touch(c);
        return ok("You left the group.", obj("conversation_id", c.id));
    }

    /** The group stays listed for its members with conversation_status 0, so their lists drop it. */
    private Object deleteGroup(Request r, long id) {
        User me = auth(r);
        Conversation c = group(id, me, true);
        c.status = 0;
        touch(c);
        return ok("Group deleted.", obj("conversation_id", c.id));
    }

    private Object muteGroup(Request r, long id) {
        User me = auth(r);
        Conversation c = conversation(id, me);
        String mute = r.get("mute_group");
        if (!"1".equals(mute) && !"0".equals(mute)) throw fail("mute_group must be 1 or 0.", "mute_group", "mute_group must be 1 or 0.");
        if ("1".equals(mute)) c.muted.add(me.id);
        else c.muted.remove(me.id);
        return ok("1".equals(mute) ? "Conversation muted." : "Conversation unmuted.", obj("conversation_id", c.id, "mute_group", Integer.parseInt(mute)));
    }
    //endregion

    //region messages
    private Map<String, Object> statusJson(Message m, long userId) {
        long[] status = m.statuses.get(userId);
        return obj("user_messages_id", status[0], "status_type", (int) status[1], "user_id", userId, "message_id", m.id);
    }

    private Map<String, Object> messageJson(Message m) {
        List<Object> statuses = new ArrayList<>();
        for (long userId : m.statuses.keySet()) statuses.add(statusJson(m, userId));
        return obj("message_id", m.id, "owner_id", m.ownerId, "conversation_id", m.conversationId, "msg_type", m.type,
                "url", m.audio == null ? "" : mUrlPrefix + "message/" + m.id, "message_token", m.token,
                "duration", m.duration, "sync_token", m.syncToken, "statuses", statuses, "message_text", m.text,
                "effect_type", m.effectType, "created_at", now(m.createdAt));
    }

    /**
     * Oldest first. "below" with message_id: the page just older than it; "over": the page just
     * newer; no anchor: the newest page. loadMore as for conversations.
     */
    private Object messages(Request r, long conversationId) {
        User me = auth(r);
        Conversation c = conversation(conversationId, me);
        boolean over = "over".equals(r.get("type"));
        long anchor = r.has("message_id") ? number(r, "message_id") : 0;
        List<Message> rest = new ArrayList<>();
        for (Message m : c.messages) if (anchor <= 0 || (over ? m.id > anchor : m.id < anchor)) rest.add(m);
        List<Message> page = over && anchor > 0 ? rest.subList(0, Math.min(PAGE_SIZE, rest.size()))
                : rest.subList(Math.max(0, rest.size() - PAGE_SIZE), rest.size());
        List<Object> data = new ArrayList<>();
        for (Message m : page) data.add(messageJson(m));
        Map<String, Object> answer = ok("", data);
        answer.put("loadMore", over || rest.size() > page.size());
        return answer;
    }

    /** Stores an audio message (file part "message"; an emoji-only message, msg_type 1, has none). */
    private Object createMessage(Request r) {
        User me = auth(r);
        Conversation c = conversation(number(r, "conversation_id"), me);
        if (c.status != 1) throw fail("This conversation was deleted.", "conversation_id", "This conversation was deleted.");
        if (!c.group)
            for (long id : c.members)
                if (id != me.id && blockedEitherWay(me, mUsers.get(id))) throw fail("You can't talk with this user.");
        int type = r.has("msg_type") ? (int) number(r, "msg_type") : 0;
        Part file = r.files.get("message");
        List<String> errors = new ArrayList<>();
        if (type < 0 || type > 2) Collections.addAll(errors, "msg_type", "Unknown message type.");
        if (type != 1 && (file == null || file.data.length == 0)) Collections.addAll(errors, "message", "The audio file is missing.");
        check(errors);
        for (Message m : c.messages)
            if (m.ownerId == me.id && r.has("sync_token") && r.get("sync_token").equals(m.syncToken))
                return ok("Message sent.", messageJson(m));
        Message m = new Message();
        m.id = mNextId++;
        m.conversationId = c.id;
        m.ownerId = me.id;
        m.type = type;
        m.duration = r.has("duration") ? number(r, "duration") : 0;
        m.effectType = r.has("effect_type") ? (int) number(r, "effect_type") : 0;
        m.token = clean(r.get("message_token"));
        m.syncToken = r.has("sync_token") ? r.get("sync_token") : m.token;
        m.text = clean(r.get("message_text"));
        m.audio = file == null || file.data.length == 0 ? null : file.data;
        m.createdAt = System.currentTimeMillis();
        for (long id : c.members) m.statuses.put(id, new long[]{mNextId++, STATUS_SENT});
        c.messages.add(m);
        c.hidden.clear();
        mMessages.put(m.id, m);
        touch(c);
        return ok("Message sent.", messageJson(m));
    }

    /** A member's status only moves up (sent, received, viewed, read). */
    private Object messageState(Request r) {
        User me = auth(r);
        Message m = mMessages.get(number(r, "message_id"));
        if (m == null || !mConversations.get(m.conversationId).members.contains(me.id))
            throw fail("Message not found.", "message_id", "Message not found.");
        if (!r.has("status_type")) throw fail("The status_type field is required.", "status_type", "The status_type field is required.");
        long status = number(r, "status_type");
        if (status < 0 || status > STATUS_HIGHEST) throw fail("Unknown status.", "status_type", "Unknown status.");
        long[] current = m.statuses.get(me.id);
        if (current == null) m.statuses.put(me.id, new long[]{mNextId++, status});
        else current[1] = Math.max(current[1], status);
        return ok("Status saved.", statusJson(m, me.id));
    }

    private Object message(Request r) {
        User me = auth(r);
        Message m = mMessages.get(number(r, "message_id"));
        if (m == null || !mConversations.get(m.conversationId).members.contains(me.id))
            throw fail("Message not found.", "message_id", "Message not found.");
        return ok("", messageJson(m));
    }

    /** The audio file, for a member of the message's conversation (user_token in the query). */
    private Object audioFile(Request r, long messageId) {
        User me = r.get("user_token") == null ? null : mTokens.get(r.get("user_token"));
        if (me == null) throw new Failure(401, error("Invalid user token.", "user_token", "Invalid user token."));
        Message m = mMessages.get(messageId);
        if (m == null || m.audio == null || !mConversations.get(m.conversationId).members.contains(me.id))
            throw new Failure(404, error("Message not found.", "message_id", "Message not found."));
        return new Binary("application/octet-stream", m.audio);
    }

    /** Keeps an uploaded photo and gives the url it is served at. */
    private String store(Part part) {
        long id = mNextId++;
        mUploads.put(id, part);
        return mUrlPrefix + "files/" + id;
    }

    private Object upload(long id) {
        Part part = mUploads.get(id);
        if (part == null) throw new Failure(404, error("File not found."));
        String name = part.fileName.toLowerCase(Locale.ROOT);
        return new Binary(name.endsWith(".png") ? "image/png" : name.endsWith(".webp") ? "image/webp" : "image/jpeg", part.data);
    }
    //endregion
}
