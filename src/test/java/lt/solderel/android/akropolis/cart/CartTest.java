package lt.solderel.android.akropolis.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.Place;

/** Cart's rules: links kept on both sides, done flags, removal, and the stored form. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    private static Place shop(int id, String name) throws Exception {
        return new Place(new JSONObject().put("id", id).put("title", name).put("category", "shops")
                .put("mapId", "s" + id));
    }

    private static CartItem item(int id, String title) {
        CartItem item = new CartItem(id, null);
        item.setTitle(title);
        return item;
    }

    private static List<String> titles(List<CartItem> items) {
        String[] out = new String[items.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = items.get(i).getTitle();
        }
        return Arrays.asList(out);
    }

    private Cart cart;
    private Place a;
    private Place b;
    private CartItem milk;
    private CartItem bread;

    /** Milk is bought in shops A and B; each test links bread itself. */
    @Before
    public void milkInTwoShops() throws Exception {
        cart = new Cart();
        a = shop(1, "A");
        b = shop(2, "B");
        milk = item(10, "Milk");
        bread = item(11, "Bread");
        cart.msAddProductAndShop(milk, a);
        cart.msAddProductAndShop(milk, b);
    }

    @Test
    public void linksAreKeptOnBothSidesByIdAndOnlyOnce() throws Exception {
        cart.msAddProductAndShop(bread, a);
        cart.msAddProductAndShop(milk, shop(1, "A again")); // same id: no second link
        assertEquals(2, cart.msGetShopCount(milk));
        assertEquals(Arrays.asList("Bread", "Milk"), titles(cart.msGetProducts(a)));
        assertEquals(Arrays.asList("Bread", "Milk"), titles(cart.msGetProducts()));
        assertEquals(2, cart.msGetShops().size());
        assertTrue(cart.msHasProductShop(milk, shop(2, "B copy")));
        assertFalse(cart.msHasProductShop(bread, b));
    }

    @Test
    public void checksMarkProductsAndShopsDone() throws Exception {
        CartItem water = item(12, "Water");
        cart.msAddProductAndShop(bread, a);
        cart.msAddItem(water);

        cart.msCheckShopForProduct(milk, a);
        assertFalse(milk.isDone());
        assertFalse(cart.msIsProductCheckedForShop(a, milk)); // the shop side has its own flag
        cart.msCheckShopForProduct(milk, b);
        assertTrue(milk.isDone());
        cart.msUncheckShopForProduct(milk, b);
        assertFalse(milk.isDone() || cart.msIsShopCheckedForProduct(milk, b));
        cart.msCheckShopForProduct(water, a); // no shops at all counts as all checked
        assertTrue(water.isDone());

        // Checking all of a product's shops checks both sides; a shop is done when all its products are.
        cart.msCheckAllShopsForProduct(bread);
        assertTrue(cart.msIsShopCheckedForProduct(bread, a) && cart.msIsProductCheckedForShop(a, bread));
        assertFalse(a.isDone());
        cart.msCheckAllShopsForProduct(milk);
        assertTrue(a.isDone() && b.isDone());
        cart.msUncheckAllShopsForProduct(milk);
        assertFalse(a.isDone() || b.isDone());
        assertFalse(cart.msIsProductCheckedForShop(a, milk) || cart.msIsShopCheckedForProduct(milk, a));

        // Checking a shop's products marks each product whose shops are now all checked.
        cart.msCheckAllProductsForShop(b);
        assertFalse(milk.isDone());
        cart.msCheckAllProductsForShop(a);
        assertTrue(milk.isDone() && cart.msIsAllProductsCheckedForShop(a));
        cart.msUncheckAllProductsForShop(a);
        assertFalse(milk.isDone() || bread.isDone() || cart.msIsShopCheckedForProduct(bread, a));
    }

    @Test
    public void removingAProductDropsShopsLeftWithoutProducts() throws Exception {
        cart.msAddProductAndShop(bread, a);
        b.setDone(true);

        List<Place> had = cart.msRemoveProduct(milk);
        assertEquals(2, had.size());
        assertEquals(Arrays.asList(a), cart.msGetShops());
        assertFalse(b.isDone());
        assertEquals(Arrays.asList("Bread"), titles(cart.msGetProducts(a)));

        cart.msRemoveShop(a);
        assertEquals(0, cart.msGetShops().size());
        assertEquals(0, cart.msGetShopCount(bread));
        assertEquals(1, cart.msGetProductCount());
    }

    @Test
    public void storedFormBringsBackItemsLinksAndFlags() throws Exception {
        cart.msAddProductAndShop(bread, b);
        cart.msCheckShopForProduct(bread, b); // product side only: bread done, b not
        cart.msCheckProductForShop(a, milk); // shop side only: a done
        cart.msCheckShopForProduct(milk, a); // milk's first shop only: milk not done
        cart.msCheckProductForShop(b, milk); // b's first product only: b not done

        Cart back = Cart.fromJSON(cart.toJSON());
        assertEquals(Arrays.asList("Bread", "Milk"), titles(back.msGetProducts()));
        CartItem milk2 = back.msGetProducts().get(1), bread2 = back.msGetProducts().get(0);
        Place a2 = back.msGetShops().get(0), b2 = back.msGetShops().get(1);
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(a2.getName(), b2.getName()));
        assertEquals(Arrays.asList("Bread", "Milk"), titles(back.msGetProducts(b2)));
        assertTrue(bread2.isDone());
        assertTrue(back.msIsShopCheckedForProduct(bread2, b2) && !back.msIsProductCheckedForShop(b2, bread2));
        assertTrue(back.msIsProductCheckedForShop(b2, milk2) && !back.msIsShopCheckedForProduct(milk2, b2));
        assertTrue(a2.isDone() && !b2.isDone() && !milk2.isDone());

        // The shared form: sorted items with title, done flag and shop ids.
        JSONArray shared = back.getJSON();
        assertEquals("Bread", shared.getJSONObject(0).getString("title"));
        assertTrue(shared.getJSONObject(0).getBoolean("isDone"));
        assertEquals("[1,2]", shared.getJSONObject(1).getJSONArray("shops").toString());
    }
}
