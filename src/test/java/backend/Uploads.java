package backend;

/** Test helper: an image a user uploaded, with its "_thumb" variant when given, kept as the stub keeps a post's attachment. */
public final class Uploads {

    public static String attach(Store store, int userId, byte[] image, byte[] thumb) {
        String name = store.saveUpload(userId, "attach", image);
        if (thumb != null) store.uploads.put("/uploads/user_" + userId + "/attach/" + name + "_thumb", thumb);
        return name;
    }
}
