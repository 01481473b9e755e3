// Stands in for the app's REST backend (https://api.server.example/api/..., the Pusher auth endpoint on
// prod.mathtool.example and the picture store on prod.app.example): accounts with salted PBKDF2 password hashes and
// access tokens, roles, classes with six-digit join codes, class students and their test status, test invites,
// test logs with unread ids, test sets, shared calculators, pictures, stats, and the version and blacklist answers
// of stubs/server/data.json. State is kept in memory. Live events go out through PusherServer.
//
// Stand-in rule for Google and Apple sign-in (the sign-in services themselves are not rebuilt): the idToken is
// "google:<email>[:<first name>[:<last name>]]" for AppUsers/google/login and "apple:<email>" for
// AppUsers/apple/login (names come from the request there). Any other token is refused with LOGIN_FAILED.
// An unknown e-mail creates the account, with the role given (if any) and no password.
//
// Versions and blacklist are read from the file named by -Dstubserver.data (default stubs/server/data.json)
// on every request, so a test can rewrite the file or point the property at another one.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.FilePart;
import stubserver.ApiServer.Params;

final class Backend {
    static final String PICTURE_URL = "https://prod.app.example/api/Images/dps/download/";
    static final String SHARE_URL = "https://maker.example/calculator/share/";
    static final String NO_TIMER_END = "2097-01-01T00:00:00.000Z";

    // takingTest values the app reads: 1 offline, 2 online, 3 left the test, 4 disconnected
    static final int OFFLINE = 1;
    static final int ONLINE = 2;
    static final int LEFT = 3;
    static final int DISCONNECTED = 4;

    static final class User {
        String id;
        String email;
        String firstName = "";
        String lastName = "";
        String role = "";
        String picture = "NOT_SET";
        String schoolName = "";
        String districtName = "";
        String pushToken;
        byte[] salt;
        byte[] hash;

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    static final class Klass {
        String id;
        String name;
        String teacherId;
        String classCode;
        String classCodeExpiry;
        boolean isTestConducting;
        String startTime;
        String endTime;
        String testSetId;
        ClassTest test;
    }

    static final class ClassStudent {
        String id;
        String classId;
        String studentId;
        String studentName;
        String studentPicture;
        int status = 2;
        int takingTest = OFFLINE;
        String lastOnline;
        String lastTappedCalc;
        String leftTestAt;
    }

    static final class Invite {
        String studentId;
        String classId;
        String inviteTime;
    }

    static final class ClassTest {
        String id;
        String classId;
        final JSONArray logs = new JSONArray();
        final LinkedHashSet<Integer> unread = new LinkedHashSet<>();
    }

    static final class TestSet {
        String id;
        String teacherId;
        String name;
        List<String> disabledFunctions = new ArrayList<>();
    }

    static final class Share {
        String key;
        JSONObject calculatorData;
        String shareVersion;
        String title;
        String customUrlId;
        String description;
        String metadata;
    }

    static final class Image {
        String type;
        byte[] bytes;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Klass> classes = new LinkedHashMap<>();
    private final Map<String, ClassStudent> classStudents = new LinkedHashMap<>();
    private final List<Invite> invites = new ArrayList<>();
    private final Map<String, TestSet> testSets = new LinkedHashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, Image> images = new HashMap<>();
    private final Map<String, long[]> stats = new HashMap<>();
    private final Map<String, String[]> sockets = new HashMap<>();
    private int nextLogId = 1;
    private PusherServer pusher;

    void setPusher(PusherServer pusher) {
        this.pusher = pusher;
    }

    synchronized Object call(String method, String route, Params p) throws Exception {
        switch (method + " " + route) {
            case "POST AppUsers/login": return login(p);
            case "POST AppUsers/logout": user(p); tokens.remove(p.get("access_token")); return status();
            case "POST AppUsers/google/login": return socialLogin(p, "google");
            case "POST AppUsers/apple/login": return socialLogin(p, "apple");
            case "POST AppUsers/setRole": return setRole(p);
            case "GET AppUsers/validateEmail": return validateEmail(p);
            case "POST AppUsers": return createUser(p);
            case "POST AppUsers/changePassword": return changePassword(p);
            case "POST AppUsers/verifyPassword": return verifyPassword(p);
            case "POST AppUsers/deleteAccount": return deleteAccount(p);
            case "POST AppUsers/changeProfilePicture": return changeProfilePicture(p);
            case "POST AppUsers/school": return school(p);
            case "POST AppUsers/pushToken": user(p).pushToken = p.require("pushToken"); return status();
            case "POST AppUsers/reset": return reset(p);
            case "POST Images/dps/upload": return upload(p);
            case "GET App/versions": return obj("data", data().getJSONObject("versions"));
            case "GET App/blacklist": return blacklist(p);
            case "GET Classes": return filterClasses(p);
            case "POST Classes": return createClass(p);
            case "GET Classes/byTeacher": return classesByTeacher(p);
            case "GET Classes/byStudent": return classesByStudent(p);
            case "POST Classes/rename": return renameClass(p);
            case "DELETE Classes/selected": return deleteClasses(p);
            case "POST Classes/startTest": return startTest(p);
            case "POST Classes/endTest": return endTest(p);
            case "GET Classes/test": return classTest(p);
            case "POST Classes/test/readLog": return readLog(p);
            case "GET ClassStudents": return filterClassStudents(p);
            case "GET ClassStudents/cachedIds": return cachedIds(p);
            case "POST ClassStudents/joinClassByCode": return joinClassByCode(p);
            case "POST ClassStudents/sendInvite": return sendInvite(p);
            case "POST ClassStudents/deleteSelected": return deleteClassStudents(p);
            case "POST ClassStudents/update": return updateClassStudents(p);
            case "GET ClassStudents/invites/pending": return pendingInvites(p);
            case "POST ClassStudents/test/leave": return leaveTest(p);
            case "POST ClassStudents/test/reconnect": return reconnect(p);
            case "POST ClassStudents/lastTappedCalc": return lastTappedCalc(p);
            case "GET TestSets": return filterTestSets(p);
            case "POST TestSets": return createTestSet(p);
            case "POST TestSets/updateTestSet": return updateTestSet(p);
            case "POST TestSets/change": return changeTestSet(p);
            case "POST Calculator/share": return share(p);
            case "POST Calculator/share/update": return updateShare(p);
            case "POST Stats/session": return addStats(p, new String[]{"nSessions", "length"}, 0);
            case "POST Stats/input": return addStats(p, new String[]{"nInputs"}, 2);
            case "POST Pusher/auth": return pusherAuth(p);
            default: break;
        }
        if (method.equals("GET") && route.startsWith("Classes/")) {
            return classDetails(p, route.substring("Classes/".length()));
        }
        if (method.equals("DELETE") && route.startsWith("TestSets/")) {
            return deleteTestSet(p, route.substring("TestSets/".length()));
        }
        if (method.equals("GET") && route.startsWith("Calculator/share/deepLink/")) {
            return sharedCalculator(route.substring("Calculator/share/deepLink/".length()));
        }
        if (method.equals("GET") && route.startsWith("Images/dps/download/")) {
            Image image = images.get(route.substring("Images/dps/download/".length()));
            if (image == null) {
                throw new ApiError(404, "RESOURCE_NOT_FOUND", "No such picture");
            }
            return image;
        }
        throw new ApiError(404, "RESOURCE_NOT_FOUND", "No route for " + method + " " + route);
    }

    //<editor-fold desc="Accounts">
    private JSONObject login(Params p) throws Exception {
        User u = byEmail(p.require("email"));
        if (u == null || u.hash == null || !passwordMatches(u, p.require("password"))) {
            throw new ApiError(401, "LOGIN_FAILED", "login failed");
        }
        return userAnswer(u, issueToken(u));
    }

    private JSONObject socialLogin(Params p, String provider) throws Exception {
        String idToken = p.get("idToken");
        if (idToken == null || !idToken.startsWith(provider + ":")) {
            throw new ApiError(401, "LOGIN_FAILED", "login failed");
        }
        String[] parts = idToken.substring(provider.length() + 1).split(":", -1);
        String email = parts[0].trim().toLowerCase(Locale.ROOT);
        if (!email.contains("@")) {
            throw new ApiError(401, "LOGIN_FAILED", "login failed");
        }
        User u = byEmail(email);
        if (u == null) {
            u = new User();
            u.id = newId();
            u.email = email;
            u.firstName = p.get("firstName") != null ? p.get("firstName") : parts.length > 1 ? parts[1] : "";
            u.lastName = p.get("lastName") != null ? p.get("lastName") : parts.length > 2 ? parts[2] : "";
            u.picture = provider.equals("apple") ? "APPLE_SET" : "NOT_SET";
            users.put(u.id, u);
        }
        String role = p.get("role");
        if (u.role.isEmpty() && isRole(role)) {
            u.role = role;
        }
        return userAnswer(u, issueToken(u));
    }

    private JSONObject setRole(Params p) throws Exception {
        User u = user(p);
        String role = p.require("role");
        if (!isRole(role)) {
            throw new ApiError(422, "INVALID_ARGUMENTS", "The role must be teacher or student");
        }
        if (!u.role.isEmpty() && !u.role.equals(role)) {
            throw new ApiError(401, "ACCESS_DENIED", "The role is already set");
        }
        u.role = role;
        return userAnswer(u, p.get("access_token"));
    }

    private JSONObject validateEmail(Params p) throws Exception {
        String email = p.require("email").trim().toLowerCase(Locale.ROOT);
        if (byEmail(email) != null) {
            throw new ApiError(422, "INVALID_ARGUMENTS", "Email already exists");
        }
        return obj("data", obj("email", email, "isAvailable", true));
    }

    private JSONObject createUser(Params p) throws Exception {
        String email = p.require("email").trim().toLowerCase(Locale.ROOT);
        String password = p.require("password");
        String role = p.require("role");
        if (!isRole(role) || !email.matches("[^@\\s]+@[^@\\s]+") || password.isEmpty()) {
            throw new ApiError(422, "VALIDATION_ERROR", "Invalid email, password or role");
        }
        if (byEmail(email) != null) {
            throw new ApiError(422, "INVALID_ARGUMENTS", "Email already exists");
        }
        User u = new User();
        u.id = newId();
        u.email = email;
        u.firstName = normalize(p.require("firstName"));
        u.lastName = normalize(p.require("lastName"));
        u.role = role;
        if (p.get("picture") != null && !p.get("picture").isEmpty()) {
            u.picture = p.get("picture");
        }
        u.pushToken = p.get("pushToken");
        setPassword(u, password);
        users.put(u.id, u);
        return userAnswer(u, null);
    }

    private JSONObject changePassword(Params p) throws Exception {
        User u = user(p);
        if (u.hash == null || !passwordMatches(u, p.require("oldPassword"))) {
            throw new ApiError(401, "ACCESS_DENIED", "The password is not valid");
        }
        if (p.require("newPassword").isEmpty()) {
            throw new ApiError(422, "VALIDATION_ERROR", "The new password is empty");
        }
        setPassword(u, p.get("newPassword"));
        return status();
    }

    private JSONObject verifyPassword(Params p) throws Exception {
        User u = user(p);
        if (u.hash == null || !passwordMatches(u, p.require("password"))) {
            throw new ApiError(401, "INVALID_PASSWORD", "The password is not valid");
        }
        return status();
    }

    private JSONObject deleteAccount(Params p) throws Exception {
        User u = user(p);
        if (u.hash == null || !passwordMatches(u, p.require("password"))) {
            throw new ApiError(401, "ACCESS_DENIED", "The password is not valid");
        }
        for (Klass k : new ArrayList<>(classes.values())) {
            if (k.teacherId.equals(u.id)) {
                removeClass(k);
            }
        }
        testSets.values().removeIf(ts -> ts.teacherId.equals(u.id));
        classStudents.values().removeIf(cs -> cs.studentId.equals(u.id));
        invites.removeIf(i -> i.studentId.equals(u.id));
        tokens.values().removeIf(id -> id.equals(u.id));
        users.remove(u.id);
        return status();
    }

    private JSONObject changeProfilePicture(Params p) throws Exception {
        User u = user(p);
        FilePart file = p.files.get("picture");
        u.picture = file == null ? "NOT_SET" : PICTURE_URL + storeImage(file);
        return obj("data", obj("picture", u.picture));
    }

    private JSONObject school(Params p) throws Exception {
        User u = user(p);
        u.districtName = p.require("districtName");
        u.schoolName = p.require("schoolName");
        return userAnswer(u, p.get("access_token")).put("status", "success");
    }

    private JSONObject reset(Params p) throws Exception {
        // No mail service here: the answer says whether an account for the e-mail exists.
        if (byEmail(p.require("email")) == null) {
            throw new ApiError(404, "EMAIL_NOT_FOUND", "Email not found");
        }
        return status();
    }

    private JSONObject upload(Params p) throws Exception {
        if (p.files.isEmpty()) {
            throw new ApiError(400, "INVALID_ARGUMENTS", "No file in the request");
        }
        String field = p.files.keySet().iterator().next();
        FilePart file = p.files.get(field);
        String name = storeImage(file);
        JSONObject stored = obj("name", name, "type", file.type, "size", file.bytes.length, "container", "dps");
        return obj("result", obj("files", obj(field, new JSONArray().put(stored)), "fields", new JSONObject()));
    }

    private String storeImage(FilePart file) {
        if (!file.type.startsWith("image/")) {
            throw new ApiError(400, "INVALID_TYPE", "Only images can be stored");
        }
        String name = file.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || images.containsKey(name)) {
            name = newId() + name;
        }
        Image image = new Image();
        image.type = file.type;
        image.bytes = file.bytes;
        images.put(name, image);
        return name;
    }

    private JSONObject blacklist(Params p) throws Exception {
        String brand = p.get("brand");
        String codename = p.get("codename");
        JSONArray list = data().optJSONArray("blacklist");
        boolean blocked = false;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            blocked |= entry.optString("brand").equalsIgnoreCase(brand)
                    && (!entry.has("codename") || entry.optString("codename").equalsIgnoreCase(codename));
        }
        return obj("data", obj("isBlocked", blocked));
    }

    private JSONObject addStats(Params p, String[] fields, int firstSlot) throws Exception {
        String token = p.get("access_token");
        String userId = token == null || token.isEmpty() ? "anonymous" : user(p).id;
        long[] counts = stats.get(userId);
        if (counts == null) {
            counts = new long[3];
            stats.put(userId, counts);
        }
        for (int i = 0; i < fields.length; i++) {
            try {
                counts[firstSlot + i] += Long.parseLong(p.require(fields[i]));
            } catch (NumberFormatException e) {
                throw new ApiError(422, "INVALID_ARGUMENTS", fields[i] + " must be a number");
            }
        }
        return obj("status", "success", "data", obj("nSessions", counts[0], "length", counts[1], "nInputs", counts[2]));
    }

    private JSONObject pusherAuth(Params p) throws Exception {
        User u = user(p);
        String socketId = p.require("socket_id");
        String channel = p.require("channel_name");
        if (channel.equals("private-user-" + u.id)) {
            return obj("auth", PusherServer.APP_KEY + ":" + PusherServer.sign(socketId + ":" + channel));
        }
        if (channel.startsWith("presence-class-")) {
            Klass k = classes.get(channel.substring("presence-class-".length()));
            if (k != null && canSee(u, k)) {
                String channelData = obj("user_id", u.id, "user_info", obj("name", u.name(), "role", u.role)).toString();
                return obj("auth", PusherServer.APP_KEY + ":" + PusherServer.sign(socketId + ":" + channel + ":" + channelData),
                        "channel_data", channelData);
            }
        }
        throw new ApiError(403, "ACCESS_DENIED", "Not allowed to subscribe to " + channel);
    }
    //</editor-fold>

    //<editor-fold desc="Classes">
    private JSONArray filterClasses(Params p) throws Exception {
        User u = user(p);
        JSONObject where = where(p.get("filter"));
        JSONArray result = new JSONArray();
        for (Klass k : classes.values()) {
            JSONObject json = classJson(k);
            if (canSee(u, k) && matches(where, json)) {
                result.put(json);
            }
        }
        return result;
    }

    private JSONObject createClass(Params p) throws Exception {
        User t = teacher(p);
        String name = normalize(p.require("className"));
        if (name.isEmpty()) {
            throw new ApiError(422, "INVALID_ARGUMENTS", "The class name is empty");
        }
        Klass k = new Klass();
        k.id = newId();
        k.name = name;
        k.teacherId = t.id;
        k.classCode = newClassCode();
        k.classCodeExpiry = iso(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        classes.put(k.id, k);
        return obj("data", obj("class", classJson(k)));
    }

    private JSONObject classesByTeacher(Params p) throws Exception {
        User t = teacher(p);
        JSONArray result = new JSONArray();
        for (Klass k : classes.values()) {
            if (k.teacherId.equals(t.id)) {
                JSONArray studentIds = new JSONArray();
                for (ClassStudent cs : studentsOf(k.id)) {
                    studentIds.put(cs.studentId);
                }
                result.put(classJson(k).put("studentIds", studentIds));
            }
        }
        return obj("data", result);
    }

    private JSONObject classesByStudent(Params p) throws Exception {
        User u = user(p);
        JSONArray result = new JSONArray();
        for (Klass k : classes.values()) {
            if (membership(k.id, u.id) != null) {
                result.put(classJson(k));
            }
        }
        return obj("data", result);
    }

    private JSONObject renameClass(Params p) throws Exception {
        Klass k = ownClass(teacher(p), p.require("classId"));
        String name = normalize(p.require("newName"));
        if (name.isEmpty()) {
            throw new ApiError(422, "INVALID_ARGUMENTS", "The class name is empty");
        }
        k.name = name;
        return obj("data", obj("class", classJson(k)));
    }

    private JSONObject deleteClasses(Params p) throws Exception {
        User t = teacher(p);
        int count = 0;
        for (String id : p.list("classIds")) {
            removeClass(ownClass(t, id));
            count++;
        }
        return obj("data", obj("count", count));
    }

    private void removeClass(Klass k) throws Exception {
        if (k.isTestConducting) {
            finishTest(k);
        }
        classStudents.values().removeIf(cs -> cs.classId.equals(k.id));
        invites.removeIf(i -> i.classId.equals(k.id));
        classes.remove(k.id);
    }

    private JSONObject classDetails(Params p, String classId) throws Exception {
        User u = user(p);
        Klass k = classes.get(classId);
        if (k == null) {
            throw new ApiError(404, "RESOURCE_NOT_FOUND", "No such class");
        }
        if (!canSee(u, k)) {
            throw new ApiError(401, "ACCESS_DENIED", "Not a member of this class");
        }
        JSONObject data = obj("class", classJson(k));
        TestSet ts = k.testSetId == null ? null : testSets.get(k.testSetId);
        if (ts != null) {
            data.put("testSet", testSetJson(ts));
        }
        return obj("data", data);
    }

    private JSONObject startTest(Params p) throws Exception {
        User t = teacher(p);
        Klass k = ownClass(t, p.require("classId"));
        String testSetId = p.get("testSetId");
        if (testSetId != null && !testSetId.isEmpty()) {
            ownTestSet(t, testSetId);
        }
        k.testSetId = testSetId == null || testSetId.isEmpty() ? null : testSetId;
        k.startTime = p.get("startTime") != null ? p.get("startTime") : iso(System.currentTimeMillis());
        k.endTime = p.get("endTime") != null ? p.get("endTime") : NO_TIMER_END;
        if (!k.isTestConducting) {
            k.isTestConducting = true;
            k.test = new ClassTest();
            k.test.id = newId();
            k.test.classId = k.id;
            for (ClassStudent cs : studentsOf(k.id)) {
                cs.takingTest = OFFLINE;
                cs.leftTestAt = null;
            }
        }
        for (ClassStudent cs : studentsOf(k.id)) {
            if (cs.takingTest != ONLINE) {
                cs.takingTest = OFFLINE;
                invite(cs);
            }
        }
        return obj("data", obj("class", classJson(k)));
    }

    private JSONObject endTest(Params p) throws Exception {
        Klass k = ownClass(teacher(p), p.require("classId"));
        if (!k.isTestConducting) {
            throw new ApiError(400, "INVALID_REQUEST", "The test is not running");
        }
        finishTest(k);
        return obj("data", obj("class", classJson(k)));
    }

    private void finishTest(Klass k) throws Exception {
        k.isTestConducting = false;
        invites.removeIf(i -> i.classId.equals(k.id));
        for (ClassStudent cs : studentsOf(k.id)) {
            cs.takingTest = OFFLINE;
        }
        trigger("presence-class-" + k.id, "testEnded", obj("classId", k.id));
    }

    private JSONObject classTest(Params p) throws Exception {
        Klass k = ownClass(teacher(p), p.require("classId"));
        if (k.test == null) {
            throw new ApiError(404, "RESOURCE_NOT_FOUND", "This class has no test");
        }
        return obj("data", testJson(k.test));
    }

    private JSONObject readLog(Params p) throws Exception {
        User t = teacher(p);
        String classTestId = p.require("classTestId");
        for (Klass k : classes.values()) {
            if (k.test != null && k.test.id.equals(classTestId)) {
                ownClass(t, k.id);
                for (String logId : p.list("logIds")) {
                    k.test.unread.remove(Integer.valueOf(logId));
                }
                return obj("data", obj("unreadLogIds", new JSONArray(new ArrayList<>(k.test.unread))));
            }
        }
        throw new ApiError(404, "RESOURCE_NOT_FOUND", "No such test");
    }
    //</editor-fold>

    //<editor-fold desc="Class students">
    private JSONArray filterClassStudents(Params p) throws Exception {
        User u = user(p);
        JSONObject where = where(p.get("filter"));
        JSONArray result = new JSONArray();
        for (ClassStudent cs : classStudents.values()) {
            Klass k = classes.get(cs.classId);
            JSONObject json = classStudentJson(cs);
            if ((cs.studentId.equals(u.id) || k.teacherId.equals(u.id)) && matches(where, json)) {
                result.put(json);
            }
        }
        return result;
    }

    private JSONObject cachedIds(Params p) throws Exception {
        User u = user(p);
        JSONObject result = new JSONObject();
        for (String classId : p.list("classIds")) {
            Klass k = classes.get(classId);
            if (k != null && canSee(u, k)) {
                JSONArray ids = new JSONArray();
                for (ClassStudent cs : studentsOf(classId)) {
                    ids.put(cs.id);
                }
                result.put(classId, obj("classStudentsIds", ids));
            }
        }
        return obj("data", obj("classes", result));
    }

    private JSONObject joinClassByCode(Params p) throws Exception {
        User u = user(p);
        if (!u.role.equals("student")) {
            throw new ApiError(401, "ACCESS_DENIED", "Only students can join a class");
        }
        JSONObject request = new JSONObject(p.require("request"));
        Klass k = null;
        for (Klass candidate : classes.values()) {
            if (candidate.classCode.equals(request.optString("classCode"))
                    && candidate.classCodeExpiry.compareTo(iso(System.currentTimeMillis())) > 0) {
                k = candidate;
            }
        }
        if (k == null) {
            return obj("Result", "Wrong Code.");
        }
        if (membership(k.id, u.id) != null) {
            throw new ApiError(400, "ALREADY_JOINED", "You have already joined this class.");
        }
        ClassStudent cs = new ClassStudent();
        cs.id = newId();
        cs.classId = k.id;
        cs.studentId = u.id;
        cs.studentName = request.optString("studentName").isEmpty() ? u.name() : request.optString("studentName");
        cs.studentPicture = request.optString("studentPicture").isEmpty() ? u.picture : request.optString("studentPicture");
        cs.lastOnline = iso(System.currentTimeMillis());
        classStudents.put(cs.id, cs);
        trigger("private-user-" + k.teacherId, "studentJoinedClass", obj("studentId", u.id, "classId", k.id,
                "studentName", cs.studentName, "studentPicture", cs.studentPicture, "classStudentId", cs.id));
        return obj("Result", obj("className", k.name, "classId", k.id, "id", cs.id, "studentId", u.id,
                "studentName", cs.studentName, "studentPicture", cs.studentPicture, "takingTest", cs.takingTest,
                "teacherId", k.teacherId));
    }

    private JSONObject sendInvite(Params p) throws Exception {
        User t = teacher(p);
        JSONObject request = new JSONObject(p.require("request"));
        Klass k = ownClass(t, request.optString("classId"));
        if (!k.isTestConducting) {
            throw new ApiError(400, "INVALID_REQUEST", "The test is not running");
        }
        ClassStudent cs = membership(k.id, request.optString("studentId"));
        if (cs == null) {
            throw new ApiError(404, "RESOURCE_NOT_FOUND", "Not a student of this class");
        }
        int count = 0;
        if (cs.takingTest != ONLINE) {
            cs.takingTest = OFFLINE;
            count = 1;
        }
        invite(cs);
        return obj("count", count);
    }

    private JSONObject deleteClassStudents(Params p) throws Exception {
        Klass k = ownClass(teacher(p), p.require("classId"));
        List<String> ids = p.list("ids");
        int count = 0;
        for (ClassStudent cs : studentsOf(k.id)) {
            if (ids.contains(cs.id)) {
                boolean inTest = k.isTestConducting && (cs.takingTest == ONLINE || cs.takingTest == DISCONNECTED || hasInvite(cs));
                classStudents.remove(cs.id);
                invites.removeIf(i -> i.classId.equals(k.id) && i.studentId.equals(cs.studentId));
                if (inTest) {
                    trigger("private-user-" + cs.studentId, "studentKickedFromTest", obj("classId", k.id));
                }
                count++;
            }
        }
        return obj("data", obj("count", count));
    }

    private JSONObject updateClassStudents(Params p) throws Exception {
        User t = teacher(p);
        JSONObject where = new JSONObject(p.require("where"));
        int takingTest = Integer.parseInt(p.require("takingTest"));
        int count = 0;
        for (ClassStudent cs : classStudents.values()) {
            if (classes.get(cs.classId).teacherId.equals(t.id) && matches(where, classStudentJson(cs))) {
                cs.takingTest = takingTest;
                count++;
            }
        }
        return obj("count", count);
    }

    private JSONObject pendingInvites(Params p) throws Exception {
        User u = user(p);
        JSONArray result = new JSONArray();
        for (Invite i : invites) {
            Klass k = classes.get(i.classId);
            if (i.studentId.equals(u.id) && k != null && k.isTestConducting) {
                User t = users.get(k.teacherId);
                result.put(obj("studentId", i.studentId, "classId", k.id, "className", k.name, "teacherId", k.teacherId,
                        "teacherName", t == null ? "" : t.name(), "inviteTime", i.inviteTime,
                        "isTestConducting", true, "customCalcId", k.testSetId));
            }
        }
        return obj("data", result);
    }

    private JSONObject leaveTest(Params p) throws Exception {
        User u = user(p);
        Klass k = classes.get(p.require("classId"));
        ClassStudent cs = k == null ? null : membership(k.id, u.id);
        if (cs == null || !k.isTestConducting) {
            throw new ApiError(400, "INVALID_REQUEST", "Not taking a test in this class");
        }
        invites.removeIf(i -> i.classId.equals(k.id) && i.studentId.equals(u.id));
        if (cs.takingTest != LEFT) {
            cs.takingTest = LEFT;
            cs.leftTestAt = iso(System.currentTimeMillis());
            int logId = log(k, cs, 3);
            trigger("private-user-" + k.teacherId, "studentLeftTest",
                    obj("studentId", u.id, "classId", k.id, "logId", logId, "studentName", cs.studentName));
        }
        return obj("data", classStudentJson(cs));
    }

    private JSONObject reconnect(Params p) throws Exception {
        User u = user(p);
        Klass k = classes.get(p.require("classId"));
        ClassStudent cs = k == null ? null : membership(k.id, u.id);
        if (cs == null || !k.isTestConducting) {
            throw new ApiError(400, "INVALID_REQUEST", "Not taking a test in this class");
        }
        if (cs.takingTest == ONLINE) {
            throw new ApiError(400, "INVALID_REQUEST", "Student can not reconnect. The current status is \"online\"");
        }
        if (cs.takingTest == LEFT) {
            throw new ApiError(400, "INVALID_REQUEST", "Student can not reconnect. The current status is \"left\"");
        }
        markOnline(k, cs);
        return obj("data", classStudentJson(cs));
    }

    private JSONObject lastTappedCalc(Params p) throws Exception {
        User u = user(p);
        Klass k = classes.get(p.require("classId"));
        ClassStudent cs = k == null ? null : membership(k.id, u.id);
        if (cs == null) {
            throw new ApiError(400, "INVALID_REQUEST", "Not a student of this class");
        }
        cs.lastTappedCalc = iso(System.currentTimeMillis());
        if (k.isTestConducting) {
            trigger("private-user-" + k.teacherId, "lastTappedCalc", obj("studentId", u.id, "classId", k.id));
        }
        return status();
    }

    private void invite(ClassStudent cs) throws Exception {
        invites.removeIf(i -> i.classId.equals(cs.classId) && i.studentId.equals(cs.studentId));
        Invite invite = new Invite();
        invite.studentId = cs.studentId;
        invite.classId = cs.classId;
        invite.inviteTime = iso(System.currentTimeMillis());
        invites.add(invite);
        // A new invitation answers the student's earlier logs of this test, so a replay of unread logs does not
        // bring back a leave or a drop that came before it.
        ClassTest test = classes.get(cs.classId).test;
        for (int i = 0; test != null && i < test.logs.length(); i++) {
            if (test.logs.getJSONObject(i).getString("studentId").equals(cs.studentId)) {
                test.unread.remove(test.logs.getJSONObject(i).getInt("id"));
            }
        }
    }

    private boolean hasInvite(ClassStudent cs) {
        for (Invite i : invites) {
            if (i.classId.equals(cs.classId) && i.studentId.equals(cs.studentId)) {
                return true;
            }
        }
        return false;
    }

    private void markOnline(Klass k, ClassStudent cs) throws Exception {
        cs.takingTest = ONLINE;
        cs.lastOnline = iso(System.currentTimeMillis());
        cs.leftTestAt = null;
        invites.removeIf(i -> i.classId.equals(k.id) && i.studentId.equals(cs.studentId));
        int logId = log(k, cs, 2);
        trigger("private-user-" + k.teacherId, "studentJoinedTest",
                obj("studentId", cs.studentId, "classId", k.id, "logId", logId, "studentName", cs.studentName));
    }

    private int log(Klass k, ClassStudent cs, int eventCode) throws Exception {
        int id = nextLogId++;
        k.test.logs.put(obj("id", id, "classTestId", k.test.id, "studentId", cs.studentId, "studentName", cs.studentName,
                "eventCode", eventCode, "occurrenceTime", iso(System.currentTimeMillis())));
        k.test.unread.add(id);
        return id;
    }
    //</editor-fold>

    //<editor-fold desc="socket.io connections (SocketServer): a connection for a running test means the student is online">
    synchronized boolean isValidToken(String token) {
        return token != null && tokens.containsKey(token);
    }

    synchronized void socketConnected(String session, String token, String classId) throws Exception {
        String userId = tokens.get(token);
        if (userId == null) {
            return;
        }
        sockets.put(session, new String[]{userId, classId});
        Klass k = classId == null ? null : classes.get(classId);
        ClassStudent cs = k == null ? null : membership(k.id, userId);
        if (cs != null && k.isTestConducting && (cs.takingTest == OFFLINE || cs.takingTest == DISCONNECTED)) {
            markOnline(k, cs);
        }
    }

    synchronized void socketDisconnected(String session) throws Exception {
        String[] entry = sockets.remove(session);
        if (entry == null) {
            return;
        }
        for (String[] other : sockets.values()) {
            if (other[0].equals(entry[0]) && String.valueOf(other[1]).equals(String.valueOf(entry[1]))) {
                return;
            }
        }
        Klass k = entry[1] == null ? null : classes.get(entry[1]);
        ClassStudent cs = k == null ? null : membership(k.id, entry[0]);
        if (cs != null && k.isTestConducting && cs.takingTest == ONLINE) {
            cs.takingTest = DISCONNECTED;
            cs.leftTestAt = iso(System.currentTimeMillis());
            int logId = log(k, cs, 4);
            trigger("private-user-" + k.teacherId, "studentDisconnected",
                    obj("studentId", cs.studentId, "classId", k.id, "logId", logId, "studentName", cs.studentName));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Test sets">
    private JSONArray filterTestSets(Params p) throws Exception {
        User u = user(p);
        JSONObject where = where(p.get("filter"));
        JSONArray result = new JSONArray();
        for (TestSet ts : testSets.values()) {
            JSONObject json = testSetJson(ts);
            if (ts.teacherId.equals(u.id) && matches(where, json)) {
                result.put(json);
            }
        }
        return result;
    }

    private JSONObject createTestSet(Params p) throws Exception {
        User t = teacher(p);
        String name = normalize(p.require("name"));
        if (name.isEmpty()) {
            throw new ApiError(422, "INVALID_ARGUMENTS", "The name is empty");
        }
        TestSet ts = new TestSet();
        ts.id = newId();
        ts.teacherId = t.id;
        ts.name = name;
        ts.disabledFunctions = nonEmpty(p.list("disabledFunctions"));
        testSets.put(ts.id, ts);
        return testSetJson(ts);
    }

    private JSONObject updateTestSet(Params p) throws Exception {
        TestSet ts = ownTestSet(teacher(p), p.require("testSetId"));
        String name = p.get("newName") == null ? "" : normalize(p.get("newName"));
        if (!name.isEmpty()) {
            ts.name = name;
        }
        ts.disabledFunctions = nonEmpty(p.list("disabledFunctions"));
        return obj("data", testSetJson(ts));
    }

    private JSONObject deleteTestSet(Params p, String id) throws Exception {
        TestSet ts = ownTestSet(teacher(p), id);
        testSets.remove(ts.id);
        for (Klass k : classes.values()) {
            if (ts.id.equals(k.testSetId)) {
                k.testSetId = null;
            }
        }
        return obj("count", 1);
    }

    private JSONObject changeTestSet(Params p) throws Exception {
        User t = teacher(p);
        Klass k = ownClass(t, p.require("classId"));
        String id = p.get("testSetId");
        TestSet ts = id == null || id.isEmpty() ? null : ownTestSet(t, id);
        k.testSetId = ts == null ? null : ts.id;
        if (k.isTestConducting) {
            JSONObject testSet = ts != null ? testSetJson(ts) : obj("id", "", "name", "", "disabledFunctions", new JSONArray());
            trigger("presence-class-" + k.id, "testSetChanged", obj("testSet", testSet));
        }
        return obj("data", obj("class", classJson(k)));
    }
    //</editor-fold>

    //<editor-fold desc="Shared calculators">
    private JSONObject share(Params p) throws Exception {
        Share s = new Share();
        try {
            s.calculatorData = new JSONObject(p.require("calculatorData"));
        } catch (org.json.JSONException e) {
            throw new ApiError(422, "INVALID_ARGUMENTS", "calculatorData is not JSON");
        }
        s.shareVersion = p.get("shareVersion");
        do {
            s.key = newId().substring(0, 10);
        } while (shares.containsKey(s.key));
        shares.put(s.key, s);
        return obj("data", obj("linkId", SHARE_URL + s.key, "key", s.key));
    }

    private JSONObject updateShare(Params p) throws Exception {
        Share s = shares.get(p.require("key"));
        if (s == null) {
            throw new ApiError(404, "RESOURCE_NOT_FOUND", "No such shared calculator");
        }
        if (p.get("title") != null) {
            s.title = p.get("title");
            s.customUrlId = p.require("customUrlId");
        }
        if (p.get("description") != null) {
            s.description = p.get("description");
        }
        if (p.get("metadata") != null) {
            s.metadata = p.get("metadata");
        }
        if (p.get("shareVersion") != null) {
            s.shareVersion = p.get("shareVersion");
        }
        return obj("data", shareJson(s));
    }

    private JSONObject sharedCalculator(String key) throws Exception {
        Share s = shares.get(key);
        if (s == null) {
            throw new ApiError(404, "RESOURCE_NOT_FOUND", "No such shared calculator");
        }
        return obj("data", shareJson(s));
    }

    private JSONObject shareJson(Share s) throws Exception {
        return obj("key", s.key, "linkId", SHARE_URL + s.key, "calculatorData", s.calculatorData, "shareVersion", s.shareVersion,
                "title", s.title, "customUrlId", s.customUrlId, "description", s.description, "metadata", s.metadata);
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private User user(Params p) {
        String userId = tokens.get(p.get("access_token"));
        if (userId == null) {
            throw new ApiError(401, "INVALID_ACCESS_TOKEN", "Invalid Access Token");
        }
        return users.get(userId);
    }

    private User teacher(Params p) {
        User u = user(p);
        if (!u.role.equals("teacher")) {
            throw new ApiError(401, "ACCESS_DENIED", "Only teachers can do this");
        }
        return u;
    }

    private Klass ownClass(User t, String classId) {
        Klass k = classes.get(classId);
        if (k == null) {
            throw new ApiError(404, "RESOURCE_NOT_FOUND", "No such class");
        }
        if (!k.teacherId.equals(t.id)) {
            throw new ApiError(401, "ACCESS_DENIED", "Not the teacher of this class");
        }
        return k;
    }

    private TestSet ownTestSet(User t, String id) {
        TestSet ts = testSets.get(id);
        if (ts == null) {
            throw new ApiError(404, "RESOURCE_NOT_FOUND", "No such test set");
        }
        if (!ts.teacherId.equals(t.id)) {
            throw new ApiError(401, "ACCESS_DENIED", "Not the owner of this test set");
        }
        return ts;
    }

    private boolean canSee(User u, Klass k) {
        return k.teacherId.equals(u.id) || membership(k.id, u.id) != null;
    }

    private ClassStudent membership(String classId, String studentId) {
        for (ClassStudent cs : classStudents.values()) {
            if (cs.classId.equals(classId) && cs.studentId.equals(studentId) && cs.status == 2) {
                return cs;
            }
        }
        return null;
    }

    private List<ClassStudent> studentsOf(String classId) {
        List<ClassStudent> result = new ArrayList<>();
        for (ClassStudent cs : classStudents.values()) {
            if (cs.classId.equals(classId) && cs.status == 2) {
                result.add(cs);
            }
        }
        return result;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equals(email.trim().toLowerCase(Locale.ROOT))) {
                return u;
            }
        }
        return null;
    }

    private String issueToken(User u) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, u.id);
        return token;
    }

    private void setPassword(User u, String password) throws Exception {
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.hash = hash(password, u.salt);
    }

    private static boolean passwordMatches(User u, String password) throws Exception {
        return MessageDigest.isEqual(u.hash, hash(password, u.salt));
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private static boolean isRole(String role) {
        return "teacher".equals(role) || "student".equals(role);
    }

    private String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private String newClassCode() {
        while (true) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            boolean used = false;
            for (Klass k : classes.values()) {
                used |= k.classCode.equals(code);
            }
            if (!used) {
                return code;
            }
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String normalize(String name) {
        return name.trim().replaceAll(" +", " ");
    }

    private static List<String> nonEmpty(List<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    private static JSONObject data() throws Exception {
        String path = System.getProperty("stubserver.data", "stubs/server/data.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    private static JSONObject status() throws Exception {
        return obj("status", "success");
    }

    /** A JSON object from name, value pairs; null values are left out. */
    static JSONObject obj(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return json;
    }

    private JSONObject userAnswer(User u, String accessToken) throws Exception {
        JSONObject user = obj("id", u.id, "firstName", u.firstName, "lastName", u.lastName, "email", u.email, "role", u.role,
                "picture", u.picture, "schoolName", u.schoolName, "districtName", u.districtName, "pushToken", u.pushToken,
                "accessToken", accessToken);
        return obj("data", obj("user", user));
    }

    private JSONObject classJson(Klass k) throws Exception {
        User t = users.get(k.teacherId);
        return obj("id", k.id, "name", k.name, "teacherId", k.teacherId, "teacherName", t == null ? null : t.name(),
                "teacherEmail", t == null ? null : t.email, "classCode", k.classCode, "classCodeExpiry", k.classCodeExpiry,
                "isTestConducting", k.isTestConducting, "startTime", k.startTime, "endTime", k.endTime, "testSetId", k.testSetId);
    }

    private static JSONObject classStudentJson(ClassStudent cs) throws Exception {
        return obj("id", cs.id, "classId", cs.classId, "studentId", cs.studentId, "studentName", cs.studentName,
                "studentPicture", cs.studentPicture, "status", cs.status, "takingTest", cs.takingTest,
                "isOnline", cs.takingTest == ONLINE, "gotDisconnected", cs.takingTest == DISCONNECTED,
                "lastOnline", cs.lastOnline, "lastTappedCalc", cs.lastTappedCalc, "leftTestAt", cs.leftTestAt);
    }

    private static JSONObject testSetJson(TestSet ts) throws Exception {
        return obj("id", ts.id, "teacherId", ts.teacherId, "name", ts.name, "disabledFunctions", new JSONArray(ts.disabledFunctions));
    }

    private static JSONObject testJson(ClassTest test) throws Exception {
        return obj("id", test.id, "classId", test.classId, "logs", test.logs,
                "unreadLogIds", new JSONArray(new ArrayList<>(test.unread)));
    }

    private void trigger(String channel, String event, JSONObject data) {
        if (pusher != null) {
            pusher.trigger(channel, event, data.toString());
        }
    }

    private static JSONObject where(String filter) throws Exception {
        // Only the where part of a filter is read. Any ordering, paging, field or include part it
        // carries has no effect, so every matching record comes back, in the order it was first
        // stored.
        return filter == null ? null : new JSONObject(filter).optJSONObject("where");
    }

    /** The part of the REST filter language the app uses: and/or, {"like": value} and plain values (1 == true). */
    static boolean matches(JSONObject where, JSONObject record) throws Exception {
        if (where == null) {
            return true;
        }
        Iterator<?> keys = where.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object condition = where.get(key);
            if (key.equals("and") || key.equals("or")) {
                JSONArray parts = (JSONArray) condition;
                boolean any = false;
                boolean all = true;
                for (int i = 0; i < parts.length(); i++) {
                    boolean match = matches(parts.getJSONObject(i), record);
                    any |= match;
                    all &= match;
                }
                if (key.equals("and") ? !all : !any) {
                    return false;
                }
                continue;
            }
            Object value = record.opt(key);
            // A like condition is compared for plain equality, just like a bare value. Wildcards
            // in it are not expanded, so it matches only records whose text is exactly the
            // pattern.
            if (condition instanceof JSONObject && ((JSONObject) condition).has("like")) {
                condition = ((JSONObject) condition).get("like");
            }
            if (!same(value, condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truthy(a) == truthy(b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean truthy(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return "true".equals(value) || "1".equals(value);
    }
    //</editor-fold>
}
