package lt.solderel.android.akropolis.entities;

/**
 * One product in the cart. Gson stores it inside Cart.toJSON, so its field names are part of the
 * saved format. Equality stays by instance; Cart matches items by getId() where it needs to.
 */
public class CartItem implements Comparable<CartItem> {

    private int id;
    private String title;
    private boolean done;

    /**
     * The id comes from the persistent counter of CartAddFragment. The places are not kept, so
     * the stored cart holds only the item's own data.
     */
    public CartItem(int id, PlaceCollection places) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Orders by title, as Place orders by name.
     */
    @Override
    public int compareTo(CartItem another) {
        return title.compareTo(another.title);
    }
}
