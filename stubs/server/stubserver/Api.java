// Stand-in for the app's backend API methods: every answer is computed from the data set and the activity stored in memory.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

class Api {

    /** An answer with a non-2xx HTTP status. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Photo {
        long id, recipeId, authorId;
        Date date;
        Map<Long, Date> likes = new LinkedHashMap<>();
        byte[] bytes;
    }

    static class Comment {
        long id, objectId, authorId, parentId;
        int classId;
        Date date;
        String text;
        Set<Long> likes = new HashSet<>();
        Set<Long> claims = new HashSet<>();
    }

    static class Rating {
        final int rate;
        final Date date;

        Rating(int rate, Date date) {
            this.rate = rate;
            this.date = date;
        }
    }

    /** Methods that need a signed-in session; an anonymous one gets 403. */
    private static final Set<String> USER_ONLY = new HashSet<>(Arrays.asList("getFavoriteFullRecipes", "restoreCookbook",
            "updateInCookbook", "rateRecipe", "uploadRecipePhoto", "deleteRecipePhoto", "voteup", "addComment", "claimComment",
            "deleteComment", "getSubscriptionFeeds", "getCurrentUser", "followUser", "synchronize"));
    private static final long HOUR = 3600000L;

    private final String base;
    private final Map<Long, Map<String, Object>> recipes = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> ingredients = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> measures = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> instruments = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tags = new LinkedHashMap<>();
    final Map<String, Object> ads;
    final Map<String, Object> idServices;

    // Activity, kept in memory: recipe -> user -> rating; user -> followed users; user -> recipe -> date.
    private final Map<Long, Map<Long, Rating>> ratings = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> follows = new LinkedHashMap<>();
    private final Map<Long, Map<Long, Date>> favourites = new LinkedHashMap<>();
    private final Map<Long, Map<Long, Date>> removedFavourites = new LinkedHashMap<>();
    private final List<Photo> photos = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private long nextId = 1000;

    @SuppressWarnings("unchecked")
    Api(String base, Map<String, Object> data) {
        this.base = base;
        for (Object o : list(data, "groups")) {
            groups.put(str(o, "shortName"), (Map<String, Object>) o);
        }
        Map<String, Integer> tagsInGroup = new LinkedHashMap<>();
        for (Object o : list(data, "tags")) {
            Map<String, Object> t = (Map<String, Object>) o;
            t.put("priority", tagsInGroup.merge(str(t, "group"), 1, Integer::sum)); // position within its group
            tags.put(str(t, "shortName"), t);
        }
        index(data, "measures", measures);
        index(data, "ingredients", ingredients);
        index(data, "instruments", instruments);
        index(data, "users", users);
        index(data, "recipes", recipes);
        ads = (Map<String, Object>) data.get("ads");
        idServices = (Map<String, Object>) data.get("idServices");

        for (Map<String, Object> u : users.values()) {
            long userId = num(u, "id");
            followsOf(userId).addAll(ids(list(u, "follows")));
            for (long recipeId : ids(list(u, "favourites"))) {
                favouritesOf(userId).put(recipeId, new Date(date(recipe(recipeId), "published").getTime() + 48 * HOUR));
            }
        }
        for (Map<String, Object> r : recipes.values()) {
            Map<Long, Rating> byUser = new LinkedHashMap<>();
            Date rated = new Date(date(r, "published").getTime() + 24 * HOUR);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) r.get("ratings")).entrySet()) {
                byUser.put(Long.parseLong(e.getKey()), new Rating(((Number) e.getValue()).intValue(), rated));
            }
            ratings.put(num(r, "id"), byUser);
        }
        for (Object o : list(data, "photos")) {
            Photo ph = new Photo();
            ph.id = num(o, "id");
            ph.recipeId = num(o, "recipe");
            ph.authorId = num(o, "author");
            ph.date = date(o, "date");
            for (long liker : ids(list(o, "likes"))) {
                ph.likes.put(liker, new Date(ph.date.getTime() + HOUR));
            }
            photos.add(ph);
        }
        for (Object o : list(data, "comments")) {
            Comment c = new Comment();
            c.id = num(o, "id");
            c.objectId = num(o, "recipe");
            c.classId = 1;
            c.authorId = num(o, "author");
            c.parentId = num(o, "parent");
            c.date = date(o, "date");
            c.text = str(o, "text");
            c.likes.addAll(ids(list(o, "likes")));
            comments.add(c);
        }
    }

    // ---- entry point ---------------------------------------------------------------------------

    /** Runs one API method for the given session user (0 = anonymous) and returns its JSON value. */
    synchronized Object call(String method, Map<String, String> p, byte[] body, long user) {
        if (user == 0 && USER_ONLY.contains(method)) {
            throw new ApiError(403, "sign-in required");
        }
        switch (method) {
            case "get":
                return get(p, user);
            case "getList":
                if (!"1".equals(p.get("classId"))) {
                    throw new ApiError(400, "getList supports classId=1 only");
                }
                return page(recipeList(findRecipes(null, p.get("tags"), 0), user), p);
            case "search":
                return page(recipeList(findRecipes(p.get("query"), p.get("tags"), 0), user), p);
            case "getRecipeListByIngredient":
                return page(recipeList(findRecipes(null, null, id(p, "ingredientId")), user), p);
            case "getRecipesCreatedByUser":
                return page(recipeList(recipesByAuthor(id(p, "userId")), user), p);
            case "getRecipesRecommendedByUser":
                return page(recipeList(recipesRecommendedBy(id(p, "userId")), user), p);
            case "getFavoriteFullRecipes": {
                long owner = p.containsKey("userId") ? id(p, "userId") : user;
                return page(favouritesOf(owner).keySet().stream().map(id -> recipeFull(recipe(id), user)).collect(Collectors.toList()), p);
            }
            case "restoreCookbook":
                for (long recipeId : ids((List<?>) Json.parse(text(body)))) {
                    addFavourite(user, recipe(recipeId));
                }
                return status(null, null);
            case "updateInCookbook": {
                Map<String, Object> r = recipe(id(p, "recipeId"));
                if ("true".equals(p.get("isInCookbook"))) {
                    addFavourite(user, r);
                } else {
                    removeFavourite(user, num(r, "id"));
                }
                return status(null, null);
            }
            case "rateRecipe": {
                Map<Long, Rating> byUser = ratings.get(num(recipe(id(p, "recipeId")), "id"));
                int rate = (int) id(p, "rate");
                if (rate == 1 || rate == 2) {
                    byUser.put(user, new Rating(rate, new Date()));
                } else {
                    byUser.remove(user);
                }
                return status(null, null);
            }
            case "getRecipePhotos": {
                long recipeId = num(recipe(id(p, "recipeId")), "id");
                return page(photos.stream().filter(ph -> ph.recipeId == recipeId).map(ph -> photoJson(ph, user)).collect(Collectors.toList()), p);
            }
            case "uploadRecipePhoto": {
                if (body.length == 0) {
                    throw new ApiError(400, "empty photo");
                }
                Photo ph = new Photo();
                ph.id = nextId++;
                ph.recipeId = num(recipe(id(p, "recipeId")), "id");
                ph.authorId = user;
                ph.date = new Date();
                ph.bytes = body;
                photos.add(ph);
                return status(ph.id, photoJson(ph, user));
            }
            case "deleteRecipePhoto": {
                Photo ph = photo(p.containsKey("photoID") ? id(p, "photoID") : id(p, "photoId"));
                if (ph.authorId != user) {
                    throw new ApiError(403, "not your photo");
                }
                photos.remove(ph);
                return status(null, null);
            }
            case "voteup": {
                boolean value = "true".equals(p.get("value"));
                if (id(p, "classId") == 5) {
                    Photo ph = photo(id(p, "objectId"));
                    if (value) {
                        ph.likes.put(user, new Date());
                    } else {
                        ph.likes.remove(user);
                    }
                } else if (id(p, "classId") == -3) {
                    Comment c = comment(id(p, "objectId"));
                    if (value) {
                        c.likes.add(user);
                    } else {
                        c.likes.remove(user);
                    }
                } else {
                    throw new ApiError(400, "voteup supports classId 5 and -3");
                }
                return status(null, null);
            }
            case "listComments": {
                long objectId = id(p, "objectId");
                long classId = id(p, "classId");
                return page(comments.stream().filter(c -> c.objectId == objectId && c.classId == classId)
                        .map(c -> commentJson(c, user)).collect(Collectors.toList()), p);
            }
            case "addComment": {
                String text = p.get("text");
                if (text == null || text.trim().isEmpty()) {
                    throw new ApiError(400, "empty comment");
                }
                Comment c = new Comment();
                c.classId = (int) id(p, "classId");
                c.objectId = c.classId == 1 ? num(recipe(id(p, "objectId")), "id") : id(p, "objectId");
                c.parentId = p.containsKey("parentId") ? comment(id(p, "parentId")).id : 0;
                c.id = nextId++;
                c.authorId = user;
                c.date = new Date();
                c.text = text.trim();
                comments.add(c);
                return status(c.id, commentJson(c, user));
            }
            case "claimComment":
                comment(id(p, "commentId")).claims.add(user);
                return status(null, null);
            case "deleteComment": {
                Comment c = comment(id(p, "commentId"));
                if (c.authorId != user) {
                    throw new ApiError(403, "not your comment");
                }
                comments.remove(c);
                return status(null, null);
            }
            case "getUserFeed":
                return page(feed(Collections.singleton(num(user(id(p, "userId")), "id")), (int) id(p, "feedTypes"), user), p);
            case "getSubscriptionFeeds":
                return page(feed(followsOf(p.containsKey("userId") ? id(p, "userId") : user), (int) id(p, "feedTypes"), user), p);
            case "getCurrentUser":
                return userFlat(user(user), user);
            case "getUsersRecommendingRecipe": {
                Map<Long, Rating> byUser = ratings.get(num(recipe(id(p, "recipeId")), "id"));
                return page(byUser.keySet().stream().filter(u -> byUser.get(u).rate == 2)
                        .map(u -> userFlat(user(u), user)).collect(Collectors.toList()), p);
            }
            case "followUser": {
                long other = num(user(id(p, "userId")), "id");
                if ("true".equals(p.get("value")) && other != user) {
                    followsOf(user).add(other);
                } else {
                    followsOf(user).remove(other);
                }
                return status(null, null);
            }
            case "getTagList": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> t : tags.values()) {
                    Map<String, Object> json = tagFlat(t);
                    json.put("parentTag", groupFlat(groups.get(str(t, "group"))));
                    list.add(json);
                }
                return page(list, p);
            }
            case "getGroupingTagList": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> g : groups.values()) {
                    Map<String, Object> json = groupFlat(g);
                    json.put("color", str(g, "color"));
                    list.add(json);
                }
                return page(list, p);
            }
            case "recalculatePortions": {
                Map<String, Object> r = recipe(id(p, "recipeId"));
                int portions = p.containsKey("portionsCount") ? (int) id(p, "portionsCount") : 0;
                return page(ingredientsInRecipe(r, portions > 0 ? portions : (int) num(r, "portions")), p);
            }
            case "synchronize":
                return synchronize(user, text(body));
            default:
                throw new ApiError(404, "unknown method " + method);
        }
    }

    // ---- recipes ---------------------------------------------------------------------------------

    /** Recipes, newest first, whose name contains query, that carry every tag, and that use the ingredient (when not 0). */
    private List<Map<String, Object>> findRecipes(String query, String tagList, long ingredientId) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> wanted = tagList == null ? Collections.<String>emptyList()
                : Arrays.stream(tagList.split(",")).map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toList());
        return recipes.values().stream()
                .filter(r -> str(r, "name").toLowerCase(Locale.ROOT).contains(q))
                .filter(r -> ingredientId == 0 || rows(r).stream().anyMatch(row -> (long) row[0] == ingredientId))
                .filter(r -> wanted.stream().allMatch(t -> hasTag(r, t)))
                .sorted((a, b) -> date(b, "published").compareTo(date(a, "published")))
                .collect(Collectors.toList());
    }

    /** A tag shortName matches its own tag; a group shortName matches any tag of that group. */
    private boolean hasTag(Map<String, Object> r, String shortName) {
        return list(r, "tags").stream().anyMatch(t -> t.equals(shortName) || shortName.equals(str(tags.get(t), "group")));
    }

    private List<Map<String, Object>> recipesByAuthor(long userId) {
        return findRecipes(null, null, 0).stream().filter(r -> num(r, "author") == userId).collect(Collectors.toList());
    }

    private List<Map<String, Object>> recipesRecommendedBy(long userId) {
        return findRecipes(null, null, 0).stream().filter(r -> {
            Rating rating = ratings.get(num(r, "id")).get(userId);
            return rating != null && rating.rate == 2;
        }).collect(Collectors.toList());
    }

    private List<Object> recipeList(List<Map<String, Object>> list, long viewer) {
        return list.stream().map(r -> recipeFlat(r, viewer)).collect(Collectors.toList());
    }

    /** The recipe's ingredient rows from the data set: {ingredientId, quantity for its portions, measureId}. */
    private static List<double[]> rows(Map<String, Object> r) {
        List<double[]> result = new ArrayList<>();
        for (Object row : list(r, "ingredients")) {
            List<?> cells = (List<?>) row;
            result.add(new double[] {((Number) cells.get(0)).doubleValue(), ((Number) cells.get(1)).doubleValue(), ((Number) cells.get(2)).doubleValue()});
        }
        return result;
    }

    private Map<String, Object> recipeBase(Map<String, Object> r, long viewer) {
        long id = num(r, "id");
        Map<Long, Rating> byUser = ratings.get(id);
        Map<String, Object> json = object(id, 1, str(r, "name"));
        json.put("cookedCount", byUser.values().stream().filter(x -> x.rate == 1).count());
        json.put("recommendedCount", byUser.values().stream().filter(x -> x.rate == 2).count());
        json.put("datePublished", r.get("published"));
        json.put("editorsChoice", r.get("editorsChoice"));
        json.put("needToBePrepared", r.get("prepare"));
        json.put("note", str(r, "note"));
        json.put("photoUrl", base + "/img/recipes/" + id + ".jpg");
        json.put("portionsCount", num(r, "portions"));
        json.put("portionsMin", num(r, "portionsMin"));
        json.put("timeToCook", num(r, "time"));
        json.put("userLiked", byUser.containsKey(viewer) ? byUser.get(viewer).rate : 0);
        json.put("urlName", slug(str(r, "name")));
        json.put("siteUrl", base + "/recipes/" + id + "-" + slug(str(r, "name")));
        return json;
    }

    private Map<String, Object> recipeFlat(Map<String, Object> r, long viewer) {
        Map<String, Object> json = recipeBase(r, viewer);
        json.put("authorName", str(user(num(r, "author")), "name"));
        json.put("ingredientNames", rows(r).stream().map(row -> str(ingredients.get((long) row[0]), "name")).collect(Collectors.toList()));
        json.put("tagNames", list(r, "tags").stream().map(t -> str(tags.get(t), "name")).collect(Collectors.toList()));
        return json;
    }

    private Map<String, Object> recipeFull(Map<String, Object> r, long viewer) {
        long id = num(r, "id");
        Map<String, Object> json = recipeBase(r, viewer);
        json.put("author", userFlat(user(num(r, "author")), viewer));
        json.put("tags", list(r, "tags").stream().map(t -> tagFlat(tags.get(t))).collect(Collectors.toList()));
        List<Object> ingredientList = new ArrayList<>();
        for (double[] row : rows(r)) {
            Map<String, Object> flat = ingredientBase(ingredients.get((long) row[0]));
            flat.put("measure", measure((long) row[2]));
            flat.put("quantity", row[1]);
            ingredientList.add(flat);
        }
        json.put("ingredients", ingredientList);
        List<Object> instrumentList = new ArrayList<>();
        for (long instrumentId : ids(list(r, "instruments"))) {
            Map<String, Object> in = instruments.get(instrumentId);
            Map<String, Object> flat = object(instrumentId, 10, str(in, "name"));
            flat.put("announce", str(in, "announce"));
            flat.put("description", str(in, "announce"));
            flat.put("urlName", slug(str(in, "name")));
            flat.put("photoUrl", base + "/img/instruments/" + instrumentId + ".jpg");
            instrumentList.add(flat);
        }
        json.put("instruments", instrumentList);
        List<Object> steps = new ArrayList<>();
        List<Object> stepTexts = list(r, "steps");
        for (int n = 1; n <= stepTexts.size(); n++) {
            Map<String, Object> step = object(id * 100 + n, 2, "Step " + n);
            step.put("description", stepTexts.get(n - 1));
            step.put("priority", n);
            step.put("photoUrl", base + "/img/steps/" + id + "-" + n + ".jpg");
            steps.add(step);
        }
        json.put("steps", steps);
        List<Object> videos = new ArrayList<>();
        List<Object> videoData = list(r, "videos");
        for (int n = 1; n <= videoData.size(); n++) {
            Map<String, Object> v = object(id * 10 + n, 13, str(videoData.get(n - 1), "name"));
            v.put("description", str(r, "name") + ": video " + n);
            v.put("length", num(videoData.get(n - 1), "length"));
            v.put("posterUrl", base + "/img/videos/" + id + "-" + n + ".jpg");
            v.put("url", base + "/video/" + id + "-" + n);
            videos.add(v);
        }
        json.put("videos", videos);
        List<Object> portions = new ArrayList<>();
        for (long n = num(r, "portionsMin"); n <= Math.max(12, num(r, "portions")); n++) {
            portions.add(n);
        }
        json.put("portions", portions);
        json.put("commentCount", comments.stream().filter(c -> c.classId == 1 && c.objectId == id).count());
        json.put("photoCount", photos.stream().filter(ph -> ph.recipeId == id).count());
        json.put("isInCookbook", viewer != 0 && favouritesOf(viewer).containsKey(id));
        return json;
    }

    /** IngredientInRecipe rows for the recipe scaled to the given number of servings. */
    private List<Object> ingredientsInRecipe(Map<String, Object> r, int portions) {
        List<Object> result = new ArrayList<>();
        // By ingredient id: the app pairs these by position with the recipe's stored ingredients,
        // which its ObjectLink query returns in key (ingredient id) order.
        List<double[]> rows = rows(r);
        rows.sort(java.util.Comparator.comparingDouble(row -> row[0]));
        for (double[] row : rows) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("recipeId", num(r, "id"));
            json.put("ingredientId", (long) row[0]);
            json.put("name", str(ingredients.get((long) row[0]), "name"));
            json.put("portionsCount", portions);
            json.put("quantity", Math.round(row[1] * portions / num(r, "portions") * 100) / 100.0);
            json.put("measure", measure((long) row[2]));
            result.add(json);
        }
        return result;
    }

    // ---- get: recipe, ingredient, user -----------------------------------------------------------

    private Object get(Map<String, String> p, long viewer) {
        long objectId = id(p, "objectId");
        switch ((int) id(p, "classId")) {
            case 1:
                return recipeFull(recipe(objectId), viewer);
            case 3: {
                Map<String, Object> i = ingredients.get(objectId);
                if (i == null) {
                    throw new ApiError(404, "no ingredient " + objectId);
                }
                Map<String, Object> json = ingredientBase(i);
                json.put("description", str(i, "description"));
                Set<Long> measureIds = new LinkedHashSet<>();
                for (Map<String, Object> r : findRecipes(null, null, objectId)) {
                    rows(r).stream().filter(row -> (long) row[0] == objectId).forEach(row -> measureIds.add((long) row[2]));
                }
                json.put("measures", measureIds.stream().map(this::measure).collect(Collectors.toList()));
                Map<String, Object> photo = object(objectId, 5, str(i, "name"));
                photo.put("url", json.get("photoUrl"));
                photo.put("siteUrl", base + "/ingredients/" + objectId);
                json.put("photo", photo);
                return json;
            }
            case -2:
                return userFull(user(objectId), viewer);
            default:
                throw new ApiError(400, "get supports classId 1, 3 and -2");
        }
    }

    private Map<String, Object> ingredientBase(Map<String, Object> i) {
        long id = num(i, "id");
        Map<String, Object> json = object(id, 3, str(i, "name"));
        json.put("announce", str(i, "announce"));
        json.put("instrumentalName", str(i, "name"));
        json.put("urlName", slug(str(i, "name")));
        json.put("groupingTagShortName", str(i, "group"));
        json.put("photoUrl", base + "/img/ingredients/" + id + ".jpg");
        json.put("recipesCount", findRecipes(null, null, id).size());
        json.put("hasDescription", !str(i, "description").isEmpty());
        return json;
    }

    private Map<String, Object> measure(long id) {
        Map<String, Object> m = measures.get(id);
        Map<String, Object> json = object(id, 4, str(m, "name"));
        for (String key : Arrays.asList("shortName", "nameForTwo", "nameForFive", "nameForHalf", "isDimentionless")) {
            json.put(key, m.get(key));
        }
        return json;
    }

    private Map<String, Object> tagFlat(Map<String, Object> t) {
        Map<String, Object> json = groupFlat(t);
        json.put("parentTagName", str(groups.get(str(t, "group")), "name"));
        return json;
    }

    private Map<String, Object> groupFlat(Map<String, Object> g) {
        Map<String, Object> json = object(num(g, "id"), -1, str(g, "name"));
        json.put("shortName", str(g, "shortName"));
        json.put("genetiveName", str(g, "name"));
        json.put("priority", num(g, "priority"));
        return json;
    }

    private Map<String, Object> userFlat(Map<String, Object> u, long viewer) {
        long id = num(u, "id");
        Map<String, Object> json = object(id, -2, str(u, "name"));
        json.put("about", str(u, "about"));
        json.put("city", str(u, "city"));
        json.put("avatarUrl", base + "/img/avatars/" + id + ".jpg");
        json.put("sex", num(u, "sex"));
        json.put("isFollowByCurrentUser", viewer != 0 && followsOf(viewer).contains(id));
        return json;
    }

    private Map<String, Object> userFull(Map<String, Object> u, long viewer) {
        long id = num(u, "id");
        Map<String, Object> json = userFlat(u, viewer);
        json.put("followersCount", follows.values().stream().filter(f -> f.contains(id)).count());
        json.put("followingCount", followsOf(id).size());
        json.put("photoActivityCount", photos.stream().filter(ph -> ph.authorId == id).count());
        json.put("recipeActivityCount", recipesByAuthor(id).size() + recipesRecommendedBy(id).size());
        List<Object> networks = new ArrayList<>();
        for (Object n : list(u, "networks")) {
            Map<String, Object> network = new LinkedHashMap<>();
            network.put("networkID", num(n, "networkID"));
            network.put("userDisplayName", str(n, "userDisplayName"));
            network.put("userProfileUrl", base + "/people/" + str(n, "path"));
            networks.add(network);
        }
        json.put("socialNetworks", networks);
        return json;
    }

    /** The data-set user with this e-mail and password, or null. */
    synchronized Long login(String email, String password) {
        for (Map<String, Object> u : users.values()) {
            if (str(u, "email").equalsIgnoreCase(email) && str(u, "password").equals(password)) {
                return num(u, "id");
            }
        }
        return null;
    }

    /** Social sign-in stand-in: a token equal to a user's e-mail signs that user in, any other token the first user. */
    synchronized long socialLogin(String token) {
        for (Map<String, Object> u : users.values()) {
            if (str(u, "email").equalsIgnoreCase(token)) {
                return num(u, "id");
            }
        }
        return users.keySet().iterator().next();
    }

    private Set<Long> followsOf(long userId) {
        return follows.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    // ---- photos, comments, feeds -----------------------------------------------------------------

    /** Photo JSON in both forms: flat author fields for lists and a nested author for the upload reply. */
    private Map<String, Object> photoJson(Photo ph, long viewer) {
        Map<String, Object> author = user(ph.authorId);
        Map<String, Object> json = object(ph.id, 5, str(recipe(ph.recipeId), "name"));
        json.put("copyright", str(author, "name"));
        json.put("likeCount", ph.likes.size());
        json.put("userLiked", ph.likes.containsKey(viewer));
        json.put("url", base + "/img/photos/" + ph.id + ".jpg");
        json.put("siteUrl", base + "/photos/" + ph.id);
        json.put("authorId", ph.authorId);
        json.put("authorAvatarUrl", base + "/img/avatars/" + ph.authorId + ".jpg");
        json.put("authorName", str(author, "name"));
        json.put("datePublished", formatDate(ph.date));
        json.put("author", userFlat(author, viewer));
        return json;
    }

    /** Comment JSON in both forms: flat author fields for lists and a nested author for replies. */
    private Map<String, Object> commentJson(Comment c, long viewer) {
        Map<String, Object> author = user(c.authorId);
        Map<String, Object> json = object(c.id, -3, "");
        json.put("datePublished", formatDate(c.date));
        if (c.parentId != 0) {
            json.put("parentId", Long.toString(c.parentId));
        }
        json.put("text", c.text);
        json.put("userComplained", c.claims.contains(viewer));
        json.put("userLiked", c.likes.contains(viewer));
        json.put("likeCount", c.likes.size());
        json.put("isDeletable", viewer != 0 && c.authorId == viewer);
        json.put("authorId", c.authorId);
        json.put("authorAvatarUrl", base + "/img/avatars/" + c.authorId + ".jpg");
        json.put("authorName", str(author, "name"));
        json.put("author", userFlat(author, viewer));
        return json;
    }

    /** Activity of the given users, newest first: 1 recipe added, 2 recipe recommended, 4 photo added, 8 photo liked. */
    private List<Object> feed(Set<Long> authors, int types, long viewer) {
        List<Object[]> events = new ArrayList<>(); // {date, type, user, recipeId, photo}
        for (Map<String, Object> r : recipes.values()) {
            events.add(new Object[] {date(r, "published"), 1, num(r, "author"), num(r, "id"), null});
            ratings.get(num(r, "id")).forEach((u, rating) -> events.add(new Object[] {rating.date, rating.rate == 2 ? 2 : 0, u, num(r, "id"), null}));
        }
        for (Photo ph : photos) {
            events.add(new Object[] {ph.date, 4, ph.authorId, ph.recipeId, ph});
            ph.likes.forEach((u, date) -> events.add(new Object[] {date, 8, u, ph.recipeId, ph}));
        }
        events.sort((a, b) -> ((Date) b[0]).compareTo((Date) a[0]));
        List<Object> result = new ArrayList<>();
        for (Object[] e : events) {
            int type = (Integer) e[1];
            long userId = (Long) e[2];
            Photo ph = (Photo) e[4];
            if ((type & types) == 0 || !authors.contains(userId)) {
                continue;
            }
            Map<String, Object> json = object(type * 1000000000L + (ph != null ? ph.id : (Long) e[3]) * 1000 + userId, -5, "");
            json.put("date", formatDate((Date) e[0]));
            json.put("type", type);
            json.put("author", userFlat(user(userId), viewer));
            json.put("recipe", recipeFlat(recipe((Long) e[3]), viewer));
            if (ph != null) {
                json.put("photo", photoJson(ph, viewer));
            }
            result.add(json);
        }
        return result;
    }

    /** The bytes of an uploaded photo, or null for photos of the data set and unknown ids. */
    synchronized byte[] photoBytes(long id) {
        return photos.stream().filter(ph -> ph.id == id).findFirst().map(ph -> ph.bytes).orElse(null);
    }

    // ---- favourites and synchronize ------------------------------------------------------------

    private Map<Long, Date> favouritesOf(long userId) {
        return favourites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    synchronized Set<Long> favourites(long userId) {
        return new LinkedHashSet<>(favouritesOf(userId).keySet());
    }

    private void addFavourite(long userId, Map<String, Object> r) {
        favouritesOf(userId).putIfAbsent(num(r, "id"), new Date());
        removedFavourites.computeIfAbsent(userId, k -> new LinkedHashMap<>()).remove(num(r, "id"));
    }

    private void removeFavourite(long userId, long recipeId) {
        if (favouritesOf(userId).remove(recipeId) != null) {
            removedFavourites.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(recipeId, new Date());
        }
    }

    /**
     * Applies the client's favourite links (action 1 added, 3 deleted) and answers the favourites
     * added and removed since the client's lastSyncDate, in the blocks SynchronizeServerMetadata reads.
     */
    @SuppressWarnings("unchecked")
    private Object synchronize(long userId, String body) {
        Map<String, Object> request = (Map<String, Object>) Json.parse(body);
        Date since = parseDate(str(request, "lastSyncDate"));
        for (Object link : list(request, "objectLinks")) {
            if (num(link, "classId") == 1 && num(link, "linkType") == 2 && num(link, "action") == 1) {
                addFavourite(userId, recipe(num(link, "id")));
            } else if (num(link, "classId") == 1 && num(link, "linkType") == 2 && num(link, "action") == 3) {
                removeFavourite(userId, num(link, "id"));
            }
        }
        List<Object> addedRecipes = new ArrayList<>();
        List<Object> addedLinks = new ArrayList<>();
        List<Object> addedIngredients = new ArrayList<>();
        favouritesOf(userId).forEach((recipeId, date) -> {
            if (!date.before(since)) {
                Map<String, Object> r = recipe(recipeId);
                addedRecipes.add(recipeFull(r, userId));
                addedLinks.add(favouriteLink(recipeId, userId, 1, date));
                addedIngredients.addAll(ingredientsInRecipe(r, (int) num(r, "portions")));
            }
        });
        List<Object> deletedLinks = new ArrayList<>();
        removedFavourites.computeIfAbsent(userId, k -> new LinkedHashMap<>()).forEach((recipeId, date) -> {
            if (!date.before(since)) {
                deletedLinks.add(favouriteLink(recipeId, userId, 3, date));
            }
        });
        Map<String, Object> objects = new LinkedHashMap<>();
        objects.put("added", addedRecipes);
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("added", addedLinks);
        links.put("deleted", deletedLinks);
        Map<String, Object> inRecipe = new LinkedHashMap<>();
        inRecipe.put("added", addedIngredients);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("syncDate", formatDate(new Date()));
        json.put("objects", objects);
        json.put("objectLinks", links);
        json.put("ingredientsInRecipe", inRecipe);
        return json;
    }

    private Map<String, Object> favouriteLink(long recipeId, long userId, int action, Date date) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", recipeId);
        json.put("classId", 1);
        json.put("linkId", userId);
        json.put("linkClassId", -2);
        json.put("linkType", 2);
        json.put("action", action);
        json.put("date", formatDate(date));
        return json;
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** The list envelope: maxCount = total, start, objects = the page asked by start and count. */
    private static Map<String, Object> page(List<Object> items, Map<String, String> p) {
        int start = Math.max(0, Math.min(p.containsKey("start") ? (int) id(p, "start") : 0, items.size()));
        int count = p.containsKey("count") ? (int) id(p, "count") : items.size();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("maxCount", items.size());
        json.put("start", start);
        json.put("objects", new ArrayList<>(items.subList(start, Math.min(items.size(), start + Math.max(0, count)))));
        return json;
    }

    /** The status envelope {"status":"ok"} with newId and object when given. */
    private static Map<String, Object> status(Object newId, Object object) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status", "ok");
        if (newId != null) {
            json.put("newId", newId);
            json.put("object", object);
        }
        return json;
    }

    private static Map<String, Object> object(long id, int classId, String name) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("classId", classId);
        json.put("name", name);
        return json;
    }

    private Map<String, Object> recipe(long id) {
        return found(recipes.get(id), "recipe", id);
    }

    private Map<String, Object> user(long id) {
        return found(users.get(id), "user", id);
    }

    private Photo photo(long id) {
        return found(photos.stream().filter(ph -> ph.id == id).findFirst().orElse(null), "photo", id);
    }

    private Comment comment(long id) {
        return found(comments.stream().filter(c -> c.id == id).findFirst().orElse(null), "comment", id);
    }

    private static <T> T found(T value, String what, long id) {
        if (value == null) {
            throw new ApiError(404, "no " + what + " " + id);
        }
        return value;
    }

    private static long id(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.get(key).trim());
        } catch (RuntimeException e) {
            throw new ApiError(400, "missing or bad parameter " + key);
        }
    }

    private static List<Long> ids(List<?> numbers) {
        return numbers.stream().map(n -> ((Number) n).longValue()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static void index(Map<String, Object> data, String key, Map<Long, Map<String, Object>> into) {
        for (Object o : list(data, key)) {
            into.put(num(o, "id"), (Map<String, Object>) o);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object map, String key) {
        Object value = ((Map<String, Object>) map).get(key);
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static String str(Object map, String key) {
        Object value = ((Map<String, Object>) map).get(key);
        return value == null ? "" : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static long num(Object map, String key) {
        Object value = ((Map<String, Object>) map).get(key);
        return value == null ? 0 : ((Number) value).longValue();
    }

    private static Date date(Object map, String key) {
        return parseDate(str(map, key));
    }

    private static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    /** Reads the fixed-width UTC format; anything else counts as the epoch. */
    static Date parseDate(String text) {
        try {
            return dateFormat().parse(text);
        } catch (ParseException | RuntimeException e) {
            return new Date(0);
        }
    }
}
