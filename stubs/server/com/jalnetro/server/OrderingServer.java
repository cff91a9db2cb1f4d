/*
 * Stand-in for the restaurant ordering service that the app reaches through
 * IWaiterRequest.SERVER_START_POINT (".../api/"). It serves the 13 actions the app sends from the
 * data file data.json (restaurant families, restaurants, menus, app versions, seeded users) and
 * keeps users, cards, device tokens and orders in memory. Plain JDK HttpServer on 127.0.0.1 and
 * Gson; every reply is HTTP 200 with JSON, as the app ignores status codes.
 * Run by itself: java -cp <classes>:<gson.jar> com.jalnetro.server.OrderingServer <port>
 */
package com.jalnetro.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Answers the app's JSON API calls: handle reads the body, and route checks the daily
 * Security-Token and, for account and order actions, the Authorization-Token that login hands out,
 * then dispatches to one method per action path. Restaurant and menu data stay as the parsed
 * JsonObjects from the data file, indexed by family and by restaurant id at construction. Users,
 * login tokens, orders and duplicate-order times live in maps and a list that only route, under
 * the object's lock, and the synchronized public accessors touch. Order history and favourites are
 * both read back from that same order list, newest first.
 */
public class OrderingServer {

    /**
     * Resolved against the working directory; the ordering.data system property takes its place in
     * start.
     */
    private static final String DEFAULT_DATA = "stubs/server/com/jalnetro/server/data.json";
    /**
     * An identical request body from the same user within this many milliseconds (60,000) is
     * refused as a duplicate.
     */
    private static final long DUPLICATE_WINDOW_MS = 60 * 1000;
    private static final String ENCRYPTION_PREFIX = "stubcse$";
    /**
     * Used to step the security-token check one day back and one day forward from now.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** A user account; cardCvv is kept only to check the CVV sent with a card payment. */
    public static class User {
        /**
         * Filled by Gson from the data file's users array, so field names must match its keys; a
         * key missing from a record keeps the empty-string default, since Gson builds User through
         * its no-arg constructor.
         */
        public String email, passwordMd5, name = "", address = "", phone = "", postcode = "";
        /**
         * All three stay null until UpdateCreditCard succeeds and go back to null on
         * DeleteCreditCard; the other methods treat a non-null maskedCard as meaning a card
         * exists.
         */
        public String maskedCard, cardExpDate, cardCvv;
        /**
         * A set, so registering the same token twice keeps one entry, and deviceTokens() lists
         * them in the order they were added.
         */
        public final Set<String> deviceTokens = new LinkedHashSet<>();
    }

    /** An accepted order: the user's e-mail and the order in the history shape. */
    public static class Order {
        public final String email;
        /**
         * The same object is returned by orders() and read by history and favourites; orders()
         * copies the list, not these objects.
         */
        public final JsonObject json;

        Order(String email, JsonObject json) {
            this.email = email;
            this.json = json;
        }
    }

    /**
     * serializeNulls makes toJson write members whose value is JsonNull, such as a takeaway
     * order's deliveryAmount, instead of dropping them from the reply.
     */
    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    /**
     * After construction only its versions section is read, by checkVersion.
     */
    private final JsonObject mData;
    /**
     * familyId to that family's restaurants array; the objects in it are the very ones held in
     * mRestaurants, so menus are shared, not copied.
     */
    private final Map<String, JsonArray> mFamilies = new HashMap<>();
    /**
     * restaurantId to its restaurant object with menu, delivery prices and payment flags; a
     * restaurant id seen twice keeps the last one read.
     */
    private final Map<Long, JsonObject> mRestaurants = new HashMap<>();
    /**
     * Keyed by the lower-cased e-mail, so lookups ignore case, while User.email keeps the spelling
     * it was created with.
     */
    private final Map<String, User> mUsers = new HashMap<>();
    /**
     * Login token to user; every login adds a new token and none is removed, so earlier tokens
     * keep working until the server stops.
     */
    private final Map<String, User> mTokens = new HashMap<>();
    /**
     * Accepted orders in the order they were added; each order's id is its 1-based position,
     * assigned as size() + 1 when it is added.
     */
    private final List<Order> mOrders = new ArrayList<>();
    /**
     * Key is the user's e-mail, a newline and the request's JSON text; value is when that exact
     * request was last accepted.
     */
    private final Map<String, Long> mRecentOrders = new HashMap<>();
    /**
     * Set only by start, so baseUrl and stop throw NullPointerException on a server built directly
     * with the constructor.
     */
    private HttpServer mHttp;

    /**
     * Indexes every restaurant of every family by id and every seeded user by lower-cased e-mail;
     * a missing families or users array, or a record without familyId, restaurantId or email,
     * throws here.
     */
    public OrderingServer(JsonObject data) {
        mData = data;
        for (JsonElement f : data.getAsJsonArray("families")) {
            JsonArray rests = f.getAsJsonObject().getAsJsonArray("restaurants");
            mFamilies.put(f.getAsJsonObject().get("familyId").getAsString(), rests);
            for (JsonElement r : rests)
                mRestaurants.put(r.getAsJsonObject().get("restaurantId").getAsLong(), r.getAsJsonObject());
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            User user = mGson.fromJson(u, User.class);
            // A later seeded user whose e-mail differs only in case replaces the earlier one.
            mUsers.put(user.email.toLowerCase(), user);
        }
    }

    /** Loads the data (system property "ordering.data", else DEFAULT_DATA) and starts on port (0 = any free). */
    public static OrderingServer start(int port) throws IOException {
        String path = System.getProperty("ordering.data", DEFAULT_DATA);
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        OrderingServer server = new OrderingServer(JsonParser.parseString(text).getAsJsonObject());
        // Bound to the loopback address only, so only connections from the same machine are
        // accepted; a backlog of 0 leaves the queue length to the system default.
        server.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // Every path under /api/ goes to handle; no executor is set, so requests run one at a time
        // on the thread that start creates.
        server.mHttp.createContext("/api/", server::handle);
        server.mHttp.start();
        return server;
    }

    public String baseUrl() {
        // Reads the port actually bound, which differs from the one requested when start was given
        // 0.
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/api/";
    }

    public void stop() {
        mHttp.stop(0);
    }

    public synchronized List<Order> orders() {
        // A copy, so a caller can iterate while requests add orders; the Order objects inside are
        // still shared.
        return new ArrayList<>(mOrders);
    }

    public synchronized Set<String> deviceTokens(String email) {
        User user = mUsers.get(email.toLowerCase());
        // Empty rather than null for an unknown e-mail, and a copy in the order the tokens were
        // registered.
        return user == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(user.deviceTokens);
    }

    /** Test hook: the user record for this e-mail, or null. */
    public synchronized User user(String email) {
        return mUsers.get(email.toLowerCase());
    }

    /**
     * Test hook: adds an order in the history shape as if the user had placed it earlier, so its
     * dishes and addons need not be on today's menu. Returns the order id it gets.
     */
    public synchronized int addPastOrder(String email, JsonObject order) {
        // Ids follow list position: after two placed orders a past order gets id 3 and the next
        // placed order gets 4. The given object itself gains the orderId property.
        order.addProperty("orderId", mOrders.size() + 1);
        mOrders.add(new Order(email, order));
        return mOrders.size();
    }

    public static void main(String[] args) throws IOException {
        OrderingServer server = start(Integer.parseInt(args[0]));
        System.out.println("Ordering server at " + server.baseUrl());
    }

    /**
     * Parses the request, runs route and writes its reply; a RuntimeException from parsing or
     * routing, such as a missing field or a body that is not an object, becomes a fail reply
     * instead, so every reply built here goes out with status 200.
     */
    private void handle(HttpExchange ex) throws IOException {
        JsonElement reply;
        try {
            // Drops the context prefix: /api/Restaurant/GetMenu/7 becomes Restaurant/GetMenu/7.
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A blank body counts as an empty object, so GET requests reach route with no fields;
            // JSON that is not an object throws and becomes a fail reply.
            JsonObject in = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            // Holding the lock for the whole of route keeps each request's reads and writes of
            // users, tokens and orders from interleaving with the synchronized accessors.
            synchronized (this) {
                reply = route(path, ex.getRequestURI().getQuery(), in,
                        ex.getRequestHeaders().getFirst("Security-Token"),
                        ex.getRequestHeaders().getFirst("Authorization-Token"));
            }
        } catch (RuntimeException e) {
            // getMessage can be null, which yields the text Bad request: null.
            reply = fail("Bad request: " + e.getMessage());
        }
        byte[] out = mGson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length given is the byte count of the UTF-8 text, not its character count, so
        // non-ASCII names do not cut the body short.
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The first switch holds the actions that need no login; the second needs the
     * Authorization-Token of a login, and a path matching neither gets Unknown action.
     */
    private JsonElement route(String path, String query, JsonObject in, String security, String auth) {
        if (!isSecurityTokenValid(security))
            return fail("Invalid Security-Token");
        // The first two segments name the action and a third, if any, is its argument:
        // Order/GetOrdersHistory/12 gives action Order/GetOrdersHistory and arg 12; further
        // segments are ignored, and a one-segment path is used whole.
        String[] seg = path.split("/");
        String action = seg.length >= 2 ? seg[0] + "/" + seg[1] : path;
        String arg = seg.length >= 3 ? seg[2] : null;
        switch (action) {
            case "Restaurant/GetRestaurantsByFamilyId":
                return restaurants(arg);
            case "Restaurant/GetMenu":
                // A missing or unparseable id fails; otherwise the stored menu array is serialized
                // as it stands.
                return restaurant(arg) == null ? fail("Unknown restaurant") : restaurant(arg).get("menu");
            case "Restaurant/GetRestaurantZipCodesById":
                return zipCodes(arg);
            case "User/Login":
                return login(in);
            case "User/CheckVersion":
            case "User/UpdateBundleId":
                return checkVersion(in);
        }
        // A token not issued during this run counts as missing, since tokens live only in memory.
        User user = auth == null ? null : mTokens.get(auth);
        if (user == null)
            return fail("Unauthorized");
        switch (action) {
            case "User/UpdateUserInfo":
                return updateUserInfo(user, in);
            case "User/UpdateCreditCard":
                return updateCard(user, in);
            case "User/GetCreditCard":
                return getCard(user);
            case "User/DeleteCreditCard":
                return deleteCard(user);
            case "Order/CreateOrderAndPayBill":
                return createOrder(user, in);
            case "Order/GetOrdersHistory":
                return history(user, arg);
            case "User/GetFavoriteMenuItems":
                // The query is taken as restaurantId=<id>: removing that text leaves the id, and
                // any other parameter, as in restaurantId=5&x=1, leaves text that does not parse,
                // giving Unknown restaurant.
                return favourites(user, query == null ? null : query.replace("restaurantId=", ""));
        }
        return fail("Unknown action " + path);
    }

    // ---------------------------------------------------------------- restaurants

    private JsonElement restaurants(String familyId) {
        // Lists a family's restaurants without menus; each is deep-copied first so that removing
        // menu does not strip it from the stored data that GetMenu and createOrder read.
        JsonArray family = mFamilies.get(familyId);
        if (family == null)
            return fail("Unknown family");
        JsonArray out = new JsonArray();
        for (JsonElement r : family) {
            JsonObject copy = r.getAsJsonObject().deepCopy();
            copy.remove("menu");
            out.add(copy);
        }
        return out;
    }

    private JsonObject restaurant(String id) {
        // Any id that is not a long, null included, gives null just as an unknown id does.
        try {
            return mRestaurants.get(Long.parseLong(id));
        } catch (NumberFormatException e) { // also a null id
            return null;
        }
    }

    /**
     * Zip codes of active delivery prices only, in data-file order; a restaurant without
     * deliveryPrices gives an empty array.
     */
    private JsonElement zipCodes(String restaurantId) {
        JsonObject rest = restaurant(restaurantId);
        if (rest == null)
            return fail("Unknown restaurant");
        JsonArray out = new JsonArray();
        for (JsonObject price : activeDeliveryPrices(rest))
            out.add(price.get("zipCode").getAsString());
        return out;
    }

    private List<JsonObject> activeDeliveryPrices(JsonObject rest) {
        List<JsonObject> out = new ArrayList<>();
        // A price entry without isActive throws NullPointerException, which handle turns into a
        // fail reply.
        if (rest.has("deliveryPrices"))
            for (JsonElement p : rest.getAsJsonArray("deliveryPrices"))
                if (p.getAsJsonObject().get("isActive").getAsBoolean())
                    out.add(p.getAsJsonObject());
        return out;
    }

    /**
     * needUpdate compares the sent version with latestVersion and forceUpdate with minimumVersion:
     * with latest 2.1 and minimum 1.5, version 1.9 gives needUpdate true and forceUpdate false. An
     * unknown platformId or familyId fails.
     */
    private JsonElement checkVersion(JsonObject in) {
        JsonObject versions = mData.getAsJsonObject("versions").getAsJsonObject(str(in, "platformId"));
        if (versions == null || !mFamilies.containsKey(str(in, "familyId")))
            return fail("Unknown platform or family");
        String version = str(in, "version");
        // UpdateBundleId sends no version; it only learns that no update is needed
        return obj("needUpdate", version != null && compareVersions(version, versions.get("latestVersion").getAsString()) < 0,
                "forceUpdate", version != null && compareVersions(version, versions.get("minimumVersion").getAsString()) < 0);
    }

    /**
     * Compares dot-separated numbers part by part, missing parts counting as 0: 1.2 equals 1.2.0,
     * and 1.10 is above 1.9 because 10 > 9. A part that is not a number throws
     * NumberFormatException, reported as a bad request.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (x != y)
                return Integer.compare(x, y);
        }
        return 0;
    }

    // ---------------------------------------------------------------- users

    private JsonElement login(JsonObject in) {
        // Signs in a known e-mail or, when a non-blank name is sent, registers an unknown one; the
        // password value is stored lower-cased as passwordMd5 and later compared with it ignoring
        // case.
        String email = str(in, "email");
        String password = str(in, "password");
        // The only e-mail format check is the presence of an @.
        if (email == null || password == null || !email.contains("@"))
            return fail("E-mail and password are required");
        User user = mUsers.get(email.toLowerCase());
        if (user == null) {
            String name = str(in, "name");
            if (name == null || name.trim().isEmpty())
                return fail("Unknown e-mail");
            user = new User();
            user.email = email;
            user.passwordMd5 = password.toLowerCase();
            user.name = name;
            mUsers.put(email.toLowerCase(), user);
        } else if (!user.passwordMd5.equalsIgnoreCase(password)) {
            return fail("Wrong e-mail or password");
        }
        // A fresh 32-hex-character token per login, so one user can hold several at once.
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, user);
        // The token's key is Token with a capital T, unlike the other keys of this reply.
        return obj("Token", token, "name", user.name, "address", user.address, "phone", user.phone);
    }

    /**
     * Only fields present and neither null nor the text null are changed, so the app can send one
     * field at a time. The new device token is added before the logout token is removed, so the
     * same value in both leaves it absent.
     */
    private JsonElement updateUserInfo(User user, JsonObject in) {
        if (str(in, "name") != null)
            user.name = str(in, "name");
        if (str(in, "address") != null)
            user.address = str(in, "address");
        if (str(in, "phone") != null)
            user.phone = str(in, "phone");
        if (str(in, "postcode") != null)
            user.postcode = str(in, "postcode");
        if (str(in, "androidDeviceToken") != null)
            user.deviceTokens.add(str(in, "androidDeviceToken"));
        if (str(in, "logoutDeviceToken") != null)
            user.deviceTokens.remove(str(in, "logoutDeviceToken"));
        return ok();
    }

    private JsonElement updateCard(User user, JsonObject in) {
        // Each field arrives in the stubcse$ form; a missing or undecodable field decrypts to null
        // and fails just as an invalid one does.
        String number = decrypt(str(in, "cardNumber"));
        String expDate = decrypt(str(in, "expDate"));
        String cvv = decrypt(str(in, "cvv"));
        // Spaces are allowed: 4111 1111 1111 1111 passes as 16 digits and is stored as **** ****
        // **** 1111.
        if (number == null || !number.replace(" ", "").matches("\\d{12,19}"))
            return fail("Invalid card number");
        // MM/YY with month 01 to 12; the year is not compared with the current date.
        if (expDate == null || !expDate.matches("(0[1-9]|1[0-2])/\\d\\d"))
            return fail("Invalid expiry date");
        if (cvv == null || !cvv.matches("\\d{3,4}"))
            return fail("Invalid CVV");
        number = number.replace(" ", "");
        user.maskedCard = "**** **** **** " + number.substring(number.length() - 4);
        user.cardExpDate = expDate;
        // Kept so createOrder can compare it with the CVV sent along with a card payment.
        user.cardCvv = cvv;
        return ok();
    }

    private JsonElement getCard(User user) {
        if (user.maskedCard == null)
            return fail("No credit card was found");
        // This reply has no result key; an empty error string marks success.
        return obj("error", "", "maskedNumber", user.maskedCard, "expDate", user.cardExpDate);
    }

    private JsonElement deleteCard(User user) {
        if (user.maskedCard == null)
            return fail("No credit card was found");
        user.maskedCard = user.cardExpDate = user.cardCvv = null;
        return ok();
    }

    // ---------------------------------------------------------------- orders

    private JsonElement createOrder(User user, JsonObject in) {
        JsonObject rest = restaurant(str(in, "restaurantId"));
        if (rest == null)
            return fail("Unknown restaurant");
        // An items value that is missing or not an array counts as empty and fails.
        JsonArray lines = in.has("items") && in.get("items").isJsonArray() ? in.getAsJsonArray("items") : new JsonArray();
        if (lines.size() == 0)
            return fail("The order has no items");
        // Only the exact text true counts; any other isDelivery value, a missing one included,
        // means takeaway and needs canTakeaway.
        boolean delivery = "true".equals(str(in, "isDelivery"));
        // && binds tighter than ||, so this reads (delivery and no canDelivery) or (takeaway and
        // no canTakeaway).
        if (delivery && !rest.get("canDelivery").getAsBoolean() || !delivery && !rest.get("canTakeaway").getAsBoolean())
            return fail(delivery ? "No delivery from this restaurant" : "No takeaway from this restaurant");
        Double deliveryAmount = null;
        if (delivery) {
            List<JsonObject> prices = activeDeliveryPrices(rest);
            String zip = str(in, "deliveryAddress2");
            // With no active delivery prices any zip is served if deliveryFee is not null, and a
            // restaurant without a deliveryFee key throws here; otherwise deliveryAddress2 must
            // equal the zipCode of an active price.
            boolean served = prices.isEmpty() && !rest.get("deliveryFee").isJsonNull();
            for (JsonObject p : prices)
                served |= p.get("zipCode").getAsString().equals(zip);
            if (!served)
                return fail("No delivery to zip code " + zip);
            // The amount is taken as sent, not from the matched price; missing means 0 and
            // non-numeric text throws.
            deliveryAmount = str(in, "deliveryAmount") == null ? 0 : Double.parseDouble(str(in, "deliveryAmount"));
        }
        // history categories, built from the menu as the lines are checked
        Map<Long, JsonObject> categories = new LinkedHashMap<>();
        // Starts from the delivery amount, 0 for takeaway.
        double total = deliveryAmount == null ? 0 : deliveryAmount;
        for (JsonElement l : lines) {
            JsonObject line = l.getAsJsonObject();
            long itemId = line.get("id").getAsLong();
            // found[0] is the category and found[1] the dish.
            JsonObject[] found = findItem(rest, itemId);
            int qty = line.get("qty").getAsInt();
            // A quantity below 1 gets the same not-on-the-menu error as an unknown id.
            if (found == null || qty < 1)
                return fail("Item " + itemId + " is not on the menu");
            // Addon ids must be offered by the dish's category groups or its own; a line without
            // an addons array throws.
            Map<Long, JsonObject> allowed = addonItems(found[0], found[1]);
            JsonArray addons = new JsonArray();
            for (JsonElement a : line.getAsJsonArray("addons")) {
                JsonObject addon = allowed.get(a.getAsJsonObject().get("id").getAsLong());
                if (addon == null)
                    return fail("Addon " + a.getAsJsonObject().get("id") + " is not offered with item " + itemId);
                // The history keeps the id and title from the menu but the price the app sent.
                addons.add(obj("id", addon.get("restaurantMenuAddonItemId"), "title", addon.get("title"),
                        "price", a.getAsJsonObject().get("price")));
            }
            // Line prices come from the request, not the menu, and addon prices are not added:
            // lines of 2 x 45.0 and 1 x 30.0 with a delivery amount of 25.0 total 145.0.
            total += qty * line.get("price").getAsDouble();
            // Lines of the same category share one history category, kept in the order first seen,
            // with its title from the menu.
            long categoryId = found[0].get("restaurantMenuCategoryId").getAsLong();
            if (!categories.containsKey(categoryId))
                categories.put(categoryId, obj("id", categoryId, "title", found[0].get("title"), "items", new JsonArray()));
            categories.get(categoryId).getAsJsonArray("items").add(obj("id", itemId, "title", found[1].get("title"),
                    "price", line.get("price"), "qty", qty, "addons", addons));
        }
        // 0 is card, 1 cash and 2 MobilePay; any other value, a missing one included, fails.
        String paidBy = str(in, "paidBy");
        if ("0".equals(paidBy)) {
            if (!rest.get("canCardPayment").getAsBoolean())
                return fail("Card payment is not accepted here");
            if (user.maskedCard == null)
                return fail("No credit card was found");
            // The CVV sent with the order must decrypt to the one stored with the card; a missing
            // or undecodable CVV decrypts to null and is rejected.
            if (!user.cardCvv.equals(decrypt(str(in, "cvv"))))
                return fail("Gateway Rejected: cvv");
        } else if ("1".equals(paidBy)) {
            if (!rest.get("canCashPayment").getAsBoolean())
                return fail("Cash payment is not accepted here");
        } else if ("2".equals(paidBy)) {
            // canMobilePayPayment may be absent from the data and then counts as false, while the
            // other flags read here must be present.
            if (!rest.has("canMobilePayPayment") || !rest.get("canMobilePayPayment").getAsBoolean())
                return fail("MobilePay is not accepted here");
            if (str(in, "mobilePayTransactionId") == null || str(in, "mobilePayTransactionId").isEmpty())
                return fail("MobilePay transaction id missing");
        } else {
            return fail("Unknown payment type " + paidBy);
        }
        long now = System.currentTimeMillis();
        // The key holds the whole request body as JSON text, so resending identical fields within
        // a minute is refused, while any changed field, such as a new pickupTime, makes a new
        // order.
        String key = user.email + "\n" + in;
        Long last = mRecentOrders.get(key);
        if (last != null && now - last < DUPLICATE_WINDOW_MS)
            return fail("Gateway Rejected: duplicate");
        // Recorded only after every check has passed, so a rejected attempt does not block a
        // corrected retry.
        mRecentOrders.put(key, now);

        // The pattern has no zone, so the Z appended below marks the time as GMT.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        // totalAmount is rounded to cents, so 12.3456 becomes 1234.56, rounds to 1235 and gives
        // 12.35. isTakeaway comes from its own field, not from isDelivery, and categories.values()
        // is turned into a JSON array by obj.
        JsonObject order = obj("orderId", mOrders.size() + 1, "creationDate", iso.format(new Date(now)) + "Z",
                "pickupTime", str(in, "pickupTime"), "isDelivery", delivery, "isTakeaway", "true".equals(str(in, "isTakeaway")),
                "isCanceled", false, "customizeOrder", str(in, "customizeOrder"), "restaurantId", rest.get("restaurantId"),
                "totalAmount", Math.round(total * 100) / 100.0, "deliveryAmount", deliveryAmount,
                "paidBy", Integer.parseInt(paidBy), "categories", categories.values());
        mOrders.add(new Order(user.email, order));
        return ok();
    }

    /** The category and the dish with this id in the restaurant's menu, or null. */
    private JsonObject[] findItem(JsonObject rest, long itemId) {
        // Walks the categories in menu order and returns the first dish with the id; a category
        // without restaurantMenuItems throws.
        for (JsonElement c : rest.getAsJsonArray("menu"))
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("restaurantMenuItems"))
                if (i.getAsJsonObject().get("restaurantMenuItemId").getAsLong() == itemId)
                    return new JsonObject[]{c.getAsJsonObject(), i.getAsJsonObject()};
        return null;
    }

    /** Addon items a dish may carry: its category's groups and its own, by id. */
    private Map<Long, JsonObject> addonItems(JsonObject category, JsonObject item) {
        // When the category and the dish both offer an addon item with the same id, the dish's
        // entry wins, because its groups are added last and put replaces.
        Map<Long, JsonObject> out = new HashMap<>();
        JsonArray groups = new JsonArray();
        if (category.has("restaurantMenuAddons"))
            groups.addAll(category.getAsJsonArray("restaurantMenuAddons"));
        if (item.has("restaurantMenuAddons"))
            groups.addAll(item.getAsJsonArray("restaurantMenuAddons"));
        for (JsonElement g : groups)
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("restaurantMenuAddonItems"))
                out.put(a.getAsJsonObject().get("restaurantMenuAddonItemId").getAsLong(), a.getAsJsonObject());
        return out;
    }

    /**
     * Matches the stored e-mail exactly, so an order added by addPastOrder with differently cased
     * e-mail is not found; an order without restaurantId throws.
     */
    private List<JsonObject> userOrders(User user, long restaurantId) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = mOrders.size() - 1; i >= 0; i--) // newest first
            if (mOrders.get(i).email.equals(user.email) && mOrders.get(i).json.get("restaurantId").getAsLong() == restaurantId)
                out.add(mOrders.get(i).json);
        return out;
    }

    private JsonElement history(User user, String restaurantId) {
        JsonObject rest = restaurant(restaurantId);
        // The user's orders at this restaurant, newest first, in the shape createOrder stores;
        // their ids also count other users' orders, so they need not be consecutive.
        return rest == null ? fail("Unknown restaurant") : mGson.toJsonTree(userOrders(user, rest.get("restaurantId").getAsLong()));
    }

    /** The dishes the user ordered at the restaurant, each with the addons of its latest order. */
    private JsonElement favourites(User user, String restaurantId) {
        JsonObject rest = restaurant(restaurantId);
        if (rest == null)
            return fail("Unknown restaurant");
        // Orders come newest first and only the first sighting of each dish is kept, so each dish
        // holds the addon ids of its latest order.
        Map<Long, JsonArray> addonsByItem = new LinkedHashMap<>();
        for (JsonObject order : userOrders(user, rest.get("restaurantId").getAsLong()))
            for (JsonElement c : order.getAsJsonArray("categories"))
                for (JsonElement i : c.getAsJsonObject().getAsJsonArray("items")) {
                    long id = i.getAsJsonObject().get("id").getAsLong();
                    if (addonsByItem.containsKey(id))
                        continue;
                    JsonArray ids = new JsonArray();
                    for (JsonElement a : i.getAsJsonObject().getAsJsonArray("addons"))
                        ids.add(a.getAsJsonObject().get("id"));
                    addonsByItem.put(id, ids);
                }
        JsonArray out = new JsonArray();
        // Output follows the current menu, so a dish ordered before but no longer on it is left
        // out, and categories with none of the user's dishes are dropped.
        for (JsonElement c : rest.getAsJsonArray("menu")) {
            JsonObject category = c.getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement i : category.getAsJsonArray("restaurantMenuItems")) {
                JsonObject dish = i.getAsJsonObject();
                JsonArray ids = addonsByItem.get(dish.get("restaurantMenuItemId").getAsLong());
                if (ids == null)
                    continue;
                // A trimmed menu entry plus favoriteAddons, the list of addon ids; a field missing
                // from the menu entry becomes a JSON null through obj.
                items.add(obj("restaurantMenuItemId", dish.get("restaurantMenuItemId"), "title", dish.get("title"),
                        "description", dish.get("description"), "price", dish.get("price"), "orderBy", dish.get("orderBy"),
                        "restaurantMenuCategoryId", dish.get("restaurantMenuCategoryId"), "favoriteAddons", ids));
            }
            if (items.size() > 0)
                out.add(obj("restaurantMenuCategoryId", category.get("restaurantMenuCategoryId"), "title", category.get("title"),
                        "discount", category.get("discount"), "orderBy", category.get("orderBy"), "restaurantMenuItems", items));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    /** Accepts md5 of today's GMT date (dd/MM/yyyy) or of the day before or after. */
    private static boolean isSecurityTokenValid(String token) {
        // The comparison below is exact, so the token must be lower-case hex as md5 produces it.
        if (token == null)
            return false;
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        // Tries yesterday, today and tomorrow in GMT, so a client whose clock or time zone puts it
        // on a neighbouring day still passes.
        for (long shift = -DAY_MS; shift <= DAY_MS; shift += DAY_MS)
            if (md5(day.format(new Date(now + shift))).equals(token))
                return true;
        return false;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // The mask turns each byte into 0 to 255 so it prints as exactly two hex digits, for
            // example byte -1 as ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a value from the client-side encryption stand-in (stubs/android/.../Braintree.java):
     * "stubcse$" then the Base64 of the value. Null when the value is missing or not in that form.
     */
    static String decrypt(String value) {
        if (value == null || !value.startsWith(ENCRYPTION_PREFIX))
            return null;
        try {
            // Standard Base64 alphabet with padding, which Android's Base64 with NO_WRAP also
            // produces; text that is not valid Base64 gives null.
            return new String(Base64.getDecoder().decode(value.substring(ENCRYPTION_PREFIX.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A string value of the request, or null when missing; the app sends the text "null" for no value. */
    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        // Objects and arrays also give null; numbers and booleans come back as their text, so 12
        // gives "12" and true gives "true".
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().equals("null"))
            return null;
        return e.getAsString();
    }

    /** A JSON object from key, value pairs; values may be JSON elements, primitives, collections or null. */
    private JsonObject obj(Object... keysAndValues) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            out.add((String) keysAndValues[i], mGson.toJsonTree(keysAndValues[i + 1]));
        return out;
    }

    private JsonObject ok() {
        // The success reply; fail adds an error message beside a false result.
        return obj("result", true);
    }

    private JsonObject fail(String error) {
        return obj("result", false, "error", error);
    }
}
