package lt.solderel.android.akropolis.entities;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many-to-many link between products and shops. Each link is stored twice, once under the product
 * in products and once under the shop in shops, and each copy has its own checked flag. Most
 * methods change one side only, so callers keep both sides in step.
 */
public class Cart {
	
	private static final String TAG = "Cart";
	
	/**
	 * Product-side link entry; checked means this shop is chosen for the product.
	 */
	private class ShopItem {
		public Place shop = null;
		public boolean checked = false;
		
		public ShopItem(Place aShop) {
			shop = aShop;
		}
	}
	
	/**
	 * Shop-side link entry; its checked flag is separate from the matching ShopItem's.
	 */
	private class ProductItem {
		public CartItem product;
		public boolean checked = false;
		
		public ProductItem(CartItem aProduct) {
			product = aProduct;
		}
	}
	
	private HashMap<CartItem, ArrayList<ShopItem>> products;
	private HashMap<Place, ArrayList<ProductItem>> shops;
	
	public Cart() {
		products = new HashMap<CartItem, ArrayList<ShopItem>>();
		shops = new HashMap<Place, ArrayList<ProductItem>>();
	}
	
	/**
	 * Exports products in sorted order with title, done flag and linked shop ids. Link checked
	 * states are not included, and this is not the layout fromJSON reads.
	 */
	public JSONArray getJSON(){
		
		JSONArray json = new JSONArray();

		for(CartItem item : msGetProducts()){
			
			JSONObject jsonItem = new JSONObject();
			
			try {
				jsonItem.put("title", item.getTitle());
				jsonItem.put("isDone", item.isDone());
				jsonItem.put("shops", new JSONArray(msGetProductShopIds(item)));
				json.put(jsonItem);
			} catch (JSONException e) {
				e.printStackTrace();
				// Any JSONException is rethrown as an unchecked exception.
				throw new RuntimeException();
			}
		}
		
		return json;
	}
	
	
	/**
	 * Linear search by id over product keys; returns null when no key has the id. fromJSON uses it
	 * to resolve stored ids.
	 */
	private CartItem msGetProductById(int id) {
		for (CartItem item : products.keySet()) {
			if (id == item.getId()) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Same as msGetProductById, over shop keys.
	 */
	private Place msGetShopById(int id) {
		for (Place place : shops.keySet()) {
			if (id == place.getId()) {
				return place;
			}
		}
		return null;
	}
	
	/**
	 * Reads the layout written by toJSON: a JSON array of two strings, each itself a JSON array of
	 * strings, each string one ProductJSON or ShopJSON. An outer array with fewer than two
	 * elements throws ArrayIndexOutOfBoundsException.
	 */
	public static Cart fromJSON(String aData) {
		
		Log.d(TAG,"Loading cart from json.");
		
		Cart cart = new Cart();	
		
		Gson gson = new Gson();
		
		String[] data;
		data = gson.fromJson(aData, String[].class);
		
		String[] jProducts = gson.fromJson(data[0], String[].class); 
		String[] jShops = gson.fromJson(data[1], String[].class);
		
		ProductJSON[] productsJson = new ProductJSON[jProducts.length];
		
		int count = 0;
		for (String productJson : jProducts) {
			productsJson[count++] = gson.fromJson(productJson, ProductJSON.class);
		}
		
		ShopJSON[] shopsJson = new ShopJSON[jShops.length];
		
		count = 0;
		for (String shopJson : jShops) {
			shopsJson[count++] = gson.fromJson(shopJson, ShopJSON.class);
		}
		
		// All products and shops are registered before any link so that the id lookups below can
		// find them. A link whose id matches no stored shop or product is dropped.
		for (ProductJSON jsProduct : productsJson) {
			cart.msAddItem(jsProduct.product);
		}
		
		for (ShopJSON jsShop : shopsJson) {
			cart.msAddShop(jsShop.shop);
		}
		
		for (ProductJSON jsProduct : productsJson) {
			boolean done = jsProduct.product.isDone();
			// states[i] belongs to shopIds[i], so states must be at least as long as shopIds.
			for (int i = 0; i < jsProduct.shopIds.length; i++) {
				Place tempShop = cart.msGetShopById(jsProduct.shopIds[i]);
				if (tempShop != null) {
					cart.msAddShopToProduct(jsProduct.product, tempShop);
					
					if (jsProduct.states[i]) {
						cart.msCheckShopForProduct(jsProduct.product, tempShop);
					}
				}
			}
			// Checking a link may mark the product done early; the saved flag is put back.
			jsProduct.product.setDone(done);
		}
		
		// Shop-side links and flags are restored separately from product-side ones, as toJSON
		// saved both maps.
		for (ShopJSON jsShop : shopsJson) {
			boolean done = jsShop.shop.isDone();
			for (int i = 0; i < jsShop.productIds.length; i++) {
				CartItem tempProduct = cart.msGetProductById(jsShop.productIds[i]);
				if (tempProduct != null) {
					cart.msAddProductToShop(jsShop.shop, tempProduct);
					
					if (jsShop.states[i]) {
						cart.msCheckProductForShop(jsShop.shop, tempProduct);
					}
				}
			}
			jsShop.shop.setDone(done);
		}
		
		return cart;
	}
	
	/**
	 * Saves both maps, including each link's checked flag on both sides. Entry order follows
	 * HashMap iteration and is unspecified.
	 */
	public String toJSON() {
		
		Log.d(TAG, "Converting cart to json data.");
		
		Gson gson = new Gson();
		
		String[] jsonProducts = new String[products.size()];
		int productIndex = 0;
		
		for (CartItem product : products.keySet()) {
			ProductJSON jProduct = new ProductJSON();
			jProduct.product = product;
			
			int size = products.get(product).size();
			jProduct.shopIds = new int[size];
			jProduct.states = new boolean[size];
			
			int index = 0;
			
			for (ShopItem shop : products.get(product)) {
				// shopIds[i] and states[i] describe the same link; fromJSON relies on this
				// pairing.
				jProduct.shopIds[index] = shop.shop.getId();
				jProduct.states[index++] = shop.checked;
			}
			
			jsonProducts[productIndex++] = gson.toJson(jProduct);
		}
		
		String[] jsonShops = new String[shops.size()];
		int shopIndex = 0;
		
		for (Place shop : shops.keySet()) {
			ShopJSON jShop = new ShopJSON();
			jShop.shop = shop;
			
			int size = shops.get(shop).size();
			jShop.productIds = new int[size];
			jShop.states = new boolean[size];
			
			int index = 0;
			
			for (ProductItem product : shops.get(shop)) {
				jShop.productIds[index] = product.product.getId();
				jShop.states[index++] = product.checked;
			}
			
			jsonShops[shopIndex++] = gson.toJson(jShop);
		}
		
		String finalProducts = gson.toJson(jsonProducts);
		String finalShops = gson.toJson(jsonShops);
		
		// Each array is serialised to a string and then wrapped again, so product and shop entries
		// are JSON strings nested inside JSON strings.
		return gson.toJson(new String[] {finalProducts, finalShops});
	}
	
	/**
	 * Add product item to list of available products with an empty shop list.
	 * If the product is already present, its shop list is reset.
	 * 
	 * @param aProduct New product to add.
	 */
	public void msAddItem(CartItem aProduct) {
		if (aProduct == null) {
			Log.w(TAG, "Specified product is null.");
		} else {
			// Only the product side is reset; shops that list this product keep their entries.
			ArrayList<ShopItem> shopList = new ArrayList<Cart.ShopItem>();
			products.put(aProduct, shopList);
		}
	}
	
	/**
	 * Add shop to shop list of product.
	 * Each shop is unique, thus if an instance with same id
	 * as shop that is to be added is found, operation is ignored.
	 * 
	 * If specified product is not found in product list, it is added.
	 * 
	 * @param aProduct Product for which shop is to be added.
	 * @param aShop Shop to be added to list of available shops for specified product.
	 */
	public void msAddShopToProduct(CartItem aProduct, Place aShop) {
		
		if (aProduct == null || aShop == null) {
			Log.w(TAG, "Trying to add null object into product list.");
			return;
		}
		
		boolean foundProduct = false;
		CartItem tempProduct = null;
		
		// Matches by id, so an existing key with the same id is used even when it is a different
		// instance from aProduct.
		for (CartItem product : products.keySet()) {
			if (product.getId() == aProduct.getId()) {
				foundProduct = true;
				tempProduct = product;
				break;
			}
		}
		
		// Only the product side changes here; msAddProductAndShop links both sides.
		if (!foundProduct) {
			msAddItem(aProduct);
			tempProduct = aProduct;
		}
		
		// A second add with the same shop id keeps the first entry and its checked flag.
		boolean duplicate = false;
		
		for (ShopItem shop : products.get(tempProduct)) {
			if (shop.shop.getId() == aShop.getId()) {
				duplicate = true;
				break;
			}
		}
		
		if (!duplicate) {
			ShopItem shopItem = new ShopItem(aShop);
			products.get(tempProduct).add(shopItem);
		}
	}
	
	/**
	 * Add shop to list of available shops with an empty product list.
	 * If the shop is already present, its product list is reset.
	 * 
	 * @param aShop New shop to add.
	 */
	public void msAddShop(Place aShop) {
		if (aShop == null) {
			Log.w(TAG, "Specified shop is null.");
		} else {
			// Only the shop side is reset; products that list this shop keep their entries.
			ArrayList<ProductItem> productList = new ArrayList<ProductItem>();
			shops.put(aShop, productList);
		}
	}
	
	/**
	 * Add product to product list of shop.
	 * Each product is unique, thus if an instance with same id
	 * as product that is to be added is found, operation is ignored.
	 * 
	 * If specified shop is not found in shop list, it is added.
	 * 
	 * @param aShop Shop for which product is to be added.
	 * @param aProduct Product to be added to list of available products for specified shop.
	 */
	public void msAddProductToShop(Place aShop, CartItem aProduct) {

		if (aProduct == null || aShop == null) {
			Log.w(TAG, "Trying to add null object into product list.");
			return;
		}

		boolean foundShop = false;
		Place tempShop = null;

		// Matches by id, as in msAddShopToProduct, and changes only the shop side.
		for (Place shop : shops.keySet()) {
			if (shop.getId() == aShop.getId()) {
				foundShop = true;
				tempShop = shop;
				break;
			}
		}

		if (!foundShop) {
			msAddShop(aShop);
			tempShop = aShop;
		}

		boolean duplicate = false;

		for (ProductItem product : shops.get(tempShop)) {
			if (product.product.getId() == aProduct.getId()) {
				duplicate = true;
				break;
			}
		}
		
		if (!duplicate) {
			ProductItem product = new ProductItem(aProduct);
			shops.get(tempShop).add(product);
		}
	}
	
	/**
	 * Add product to product list of specified shop and
	 * shop to shop list of specified product.
	 * 
	 * @param aProduct Product to be added to shop.
	 * @param aShop Shop for which product is to be added.
	 */
	public void msAddProductAndShop(CartItem aProduct, Place aShop) {
		if (aProduct == null || aShop == null) {
			Log.w(TAG, "Trying to add null object into product list.");
			return;
		}
		
		// Each call adds a missing key on its own side, so both maps end up holding the link.
		msAddShopToProduct(aProduct, aShop);
		msAddProductToShop(aShop, aProduct);
	}
	
	/**
	 * The product must be a key by map lookup; the shop is matched by id. Returns false for a null
	 * or unknown product.
	 */
	public boolean msHasProductShop(CartItem aProduct, Place aShop) {
		
		if (!validateProduct(aProduct)) {
			return false;
		}
		
		if (aShop == null) {
			Log.w(TAG, "Specified shop is null.");
			return false;
		}
		
		for (ShopItem si : products.get(aProduct)) {
			if (si.shop.getId() == aShop.getId()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get number of products currently in cart.
	 * 
	 * @return Number of products in card.
	 */
	public int msGetProductCount() {
		return msGetProducts().size();
	}
	
	/**
	 * Get number of products in cart associated with specified shop.
	 * 
	 * @param aShop Shop for which method is invoked.
	 * @return Number of products in cart associated with shop.
	 */
	public int msGetProductCounts(Place aShop) {
		return msGetProducts(aShop).size();
	}
	
	/**
	 * Get number of shops that have specified product.
	 * 
	 * @param aProduct Product object for which shop count is requested.
	 * @return Number of shops 
	 */
	public int msGetShopCount(CartItem aProduct) {
		// Returns 0 for a null or unknown product, since msGetShops then returns an empty list.
		return msGetShops(aProduct).size();
	}
	
	/**
	 * Get number of shops that have this product.
	 * 
	 * @param aProduct Product for which shop count is requested.
	 * @return Shop count for specified product.
	 */
	public int msGetProductShopCount(CartItem aProduct) {
		
		if (!validateProduct(aProduct)) {
			return 0;
		} else {
			return products.get(aProduct).size();
		}
	}
	
	/**
	 * Get count of products in shop.
	 * 
	 * @param aShop Shop for which product count is requested.
	 * @return Count of products in shop.
	 */
	public int msGetShopProductCount(Place aShop) {
		
		if (!validateShop(aShop)) {
			return 0;
		} else {
			return shops.get(aShop).size();
		}
	}
	
	/**
	 * Get sorted list of products currently in cart.
	 * 
	 * @return Sorted list of products in cart.
	 */
	public ArrayList<CartItem> msGetProducts() {
		// Returns a new list on each call, sorted by CartItem's natural order. Changing the list
		// does not change the cart.
		ArrayList<CartItem> items = new ArrayList<CartItem>();
		items.addAll(products.keySet());
		
		Collections.sort(items);
		
		return items;
	}
	
	/**
	 * Get sorted list of products available in shop.
	 * 
	 * @param aShop Shop for which product list is requested.
	 * @return Sorted list of products available in shop.
	 */
	public ArrayList<CartItem> msGetProducts(Place aShop) {
		ArrayList<CartItem> items = new ArrayList<CartItem>();
		
		if (!validateShop(aShop)) {
			return items;
		} else {
			
			ArrayList<ProductItem> productItems = shops.get(aShop);
			
			if (productItems != null) {
				for (ProductItem productItem : productItems) {
					items.add(productItem.product);
				}
				
				Collections.sort(items);
			}
		}
		
		return items;
	}
	
	/**
	 * Get sorted list of shops available.
	 * 
	 * @return Sorted list of shops available.
	 */
	public ArrayList<Place> msGetShops() {
		ArrayList<Place> places = new ArrayList<Place>();
		places.addAll(shops.keySet());
		
		Collections.sort(places);
		
		return places;
	}
	
	/**
	 * Get sorted list of shops that have specified product.
	 * 
	 * @param aProduct Product for which list of shops is requested.
	 * @return Sorted list of shops with specified product.
	 */
	public ArrayList<Place> msGetShops(CartItem aProduct) {
		ArrayList<Place> places = new ArrayList<Place>();

		if (!validateProduct(aProduct)) {
			return places;
		} else {
			ArrayList<ShopItem> shopItems = products.get(aProduct);

			if (shopItems != null) {
				for (ShopItem shop : shopItems) {
					places.add(shop.shop);
				}

				Collections.sort(places);
			}
		}

		return places;
	}
	
	/**
	 * Remove product from list of available products.
	 * Method will also remove all references to this product in
	 * product entries of shops that have this product.
	 * Shops that have no other products left are removed as well.
	 * 
	 * @param aProduct Product to be removed from list.
	 * @return List of shops that had the removed product.
	 */
	public ArrayList<Place> msRemoveProduct(CartItem aProduct) {
		ArrayList<Place> allShops = new ArrayList<Place>();
		
		if (validateProduct(aProduct)) {
			
			// The product key is removed first, so msRemoveShop below does not walk back into it.
			ArrayList<ShopItem> tempShops = products.remove(aProduct);
			
			for (ShopItem shop : tempShops) {
				allShops.add(shop.shop);
					
				// msRemoveProductFromShop matches by reference, so only a shop-side entry holding
				// this same aProduct instance is removed.
				msRemoveProductFromShop(shop.shop, aProduct);
				
				// A shop left with no products is dropped and its done flag cleared. It still
				// appears in the returned list.
				if (msGetShopProductCount(shop.shop) == 0) {
					shop.shop.setDone(false);
					msRemoveShop(shop.shop);
				}
			}
		}
		
		return allShops;
	}
	
	/**
	 * Remove shop from list of available shops
	 * and remove references to it from all products in that shop.
	 * 
	 * @param aShop Shop to be removed.
	 */
	public void msRemoveShop(Place aShop) {
		
		// msAddShop never stores a null key, so a null or unknown shop is a no-op.
		if (shops.get(aShop) != null) {
			for (ProductItem product : shops.get(aShop)) {
				// Unlinks the shop from each product first; the shop's own product list goes with
				// its key.
				msRemoveShopFromProduct(product.product, aShop);
			}
			
			aShop.setDone(false);
			shops.remove(aShop);
		}
		
	}
	
	/**
	 * Remove shop from list of shops in specified product item.
	 * 
	 * @param aProduct Product for which specified shop should be removed.
	 * @param aShop Shop that is to be removed, if present.
	 */
	public void msRemoveShopFromProduct(CartItem aProduct, Place aShop) {
		
		if (validateProduct(aProduct)) {
			if (aShop != null) {
				
				ArrayList<ShopItem> items = products.get(aProduct);
				
				// Removes only the last entry with a matching id, then stops. Ids are unique per
				// product when added through msAddShopToProduct.
				for (int i = items.size() - 1; i >= 0; --i) {
					if (items.get(i).shop.getId() == aShop.getId()) {
						ShopItem item = items.get(i);
						items.remove(item);
						return;
					}
				}
			} else {
				Log.w(TAG, "Shop object is null.");
			}
		}
		
	}
	
	/**
	 * Remove product from list of poroducts in specified shop.
	 * 
	 * @param aShop Shop for which specified product should be removed.
	 * @param aProduct Product to be removed, if present.
	 */
	public void msRemoveProductFromShop(Place aShop, CartItem aProduct) {
		
		if (validateShop(aShop)) {
			if (aProduct != null) {
				
				ArrayList<ProductItem> items = shops.get(aShop);
				
				for (int i = items.size() - 1; i >= 0; --i) {
					// Compares by reference, not by getId() as the add methods do.
					if (items.get(i).product == aProduct) {
						ProductItem item = items.get(i);
						items.remove(item);
						return;
					}
				}
			} else {
				Log.w(TAG, "Specified product is null.");
			}
		}
		
	}
	
	/**
	 * Check if shop is selected for product to be bought from.
	 * 
	 * @param aProduct Product for which shop is to be checked.
	 * @param aShop Shop that is to be checked.
	 */
	public void msCheckShopForProduct(CartItem aProduct, Place aShop) {
		
		if (validateProduct(aProduct)) {
			if (aShop != null) {
				
				ArrayList<ShopItem> items = products.get(aProduct);
				
				// Sets only the product-side flag; the shop-side ProductItem is left as it is.
				for (ShopItem item : items) {
					if (item.shop.getId() == aShop.getId()) {
						item.checked = true;
						break;
					}
				}
				
				// An empty shop list counts as all checked, so the product is marked done even
				// when aShop was not found. Done is never cleared here.
				if (msIsAllShopsCheckedForProduct(aProduct)) {
					aProduct.setDone(true);
				}
			}
			else {
				Log.w(TAG, "Shop is null.");
			}
		}
	}
	
	/**
	 * Check if product is to be bought from specified shop.
	 * 
	 * @param aShop Shop into which specified product should be checked.
	 * @param aProduct Product that is to be checked.
	 */
	public void msCheckProductForShop(Place aShop, CartItem aProduct) {
		
		if (validateShop(aShop)) {
			if (aProduct != null) {
				
				ArrayList<ProductItem> items = shops.get(aShop);
				
				// Sets only the shop-side flag; the product-side ShopItem is left as it is.
				for (ProductItem item : items) {
					if (item.product.getId() == aProduct.getId()) {
						item.checked = true;
						break;
					}
				}
				
				if (msIsAllProductsCheckedForShop(aShop)) {
					aShop.setDone(true);
				}
			} else {
				Log.w(TAG, "Product is null.");
			}
		}
	}
	
	/**
	 * Check all shops in product shop list.
	 * 
	 * @param aProduct Object of product which method is invoked to.
	 */
	public void msCheckAllShopsForProduct(CartItem aProduct) {
		if (validateProduct(aProduct)) {
			for (ShopItem si : products.get(aProduct)) {
				// Checks the shop-side entry, which may mark the shop done, and the product-side
				// entry. The product's own done flag is not set here.
				msCheckProductForShop(si.shop, aProduct);
				si.checked = true;
			}
		}
	}
	
	/**
	 * Check all products in shop product list.
	 * 
	 * @param aShop Object of shop which method is invoked to.
	 */
	public void msCheckAllProductsForShop(Place aShop) {
		if (validateShop(aShop)) {
			for (ProductItem pi: shops.get(aShop)) {
				pi.checked = true;
				// Goes through msCheckShopForProduct, so each product may be marked done. The
				// shop's own done flag is not set here.
				msCheckShopForProduct(pi.product, aShop);
			}
		}
	}
	
	/**
	 * Uncheck all shops in product shop list.
	 * 
	 * @param aProduct Product that is checked.
	 */
	public void msUncheckAllShopsForProduct(CartItem aProduct) {
		if (validateProduct(aProduct)) {
			for (ShopItem si: products.get(aProduct)) {
				si.checked = false;
				// Clears the shop's done flag and both link flags. The product's done flag is left
				// as it is.
				si.shop.setDone(false);
				msUncheckProductForShop(si.shop, aProduct);
			}
		}
	}
	
	/**
	 * Uncheck all products in shop product list.
	 * 
	 * @param aShop Shop that is checked.
	 */
	public void msUncheckAllProductsForShop(Place aShop) {
		if (validateShop(aShop)) {
			for (ProductItem pi: shops.get(aShop)) {
				pi.checked = false;
				// msUncheckShopForProduct also clears each product's done flag. The shop's done
				// flag is left as it is.
				msUncheckShopForProduct(pi.product, aShop);
			}
		}
	}
	
	/**
	 * Uncheck shop from product shop list (shop is to be bought from).
	 * 
	 * @param aProduct Product for which specified shop should be unchecked.
	 * @param aShop Shop that is to be unchecked.
	 */
	public void msUncheckShopForProduct(CartItem aProduct, Place aShop) {
		
		if (validateProduct(aProduct)) {
			if (aShop != null) {
				
				for (ShopItem si : products.get(aProduct)) {
					if (si.shop.getId() == aShop.getId()) {
						si.checked = false;
						
						// Any unchecked link means the product is no longer done. Nothing changes
						// when aShop is not in the list.
						aProduct.setDone(false);
						return;
					}
				}
			}
			else {
				Log.w(TAG, "Shop is null.");
			}
		}
		
	}
	
	/**
	 * Uncheck product from shop product list (product is to be bought from specified shop).
	 * 
	 * @param aShop Shop for which specified product should be unchecked.
	 * @param aProduct Product that is to be unchecked.
	 */
	public void msUncheckProductForShop(Place aShop, CartItem aProduct) {
		
		if (validateShop(aShop)) {
			if (aProduct != null) {
				
				for (ProductItem product : shops.get(aShop)) {
					// Compares by reference. The shop's done flag is not cleared.
					if (product.product == aProduct) {
						product.checked = false;
						return;
					}
				}
			} else {
				Log.w(TAG, "Product is null.");
			}
		}
		
	}
	
	/**
	 * Check if shop of specified product is checked.
	 * 
	 * @param aProduct Product for which shop state should be checked.
	 * @param aShop Shop that is to be checked for whether it is present
	 * and checked in products product shop list.
	 * @return True if shop is checked on product shop list.
	 */
	public boolean msIsShopCheckedForProduct(CartItem aProduct, Place aShop) {

		if (!validateProduct(aProduct)) {
			return false;
		}

		if (aShop == null) {
			Log.w(TAG, "Shop is null.");
			return false;
		}

		for (ShopItem si : products.get(aProduct)) {
			if (si.shop.getId() == aShop.getId()) {
				return si.checked;
			}
		}

		return false;
	}
	
	/**
	 * Check if product of specified shop is checked.
	 * 
	 * @param aShop Shop for which product state should be checked.
	 * @param aProduct Product that is to be checked for whether it is present
	 * and checked in shops product list.
	 * @return True if product is checked on shops product list.
	 */
	public boolean msIsProductCheckedForShop(Place aShop, CartItem aProduct) {
		
		if (!validateShop(aShop)) {
			return false;
		}
		
		if (aProduct == null) {
			Log.w(TAG, "Product is null.");
			return false;
		}
		
		for (ProductItem product : shops.get(aShop)) {
			if (product.product.getId() == aProduct.getId()) {
				return product.checked;
			}
		}
		
		return false;
	}
	
	/**
	 * Check if all products in product list of specified shop are checked.
	 * 
	 * @param aShop Shop for which every product check state should be tested.
	 * @return True if all products in product list are checked.
	 */
	public boolean msIsAllProductsCheckedForShop(Place aShop) {
		
		if (!validateShop(aShop)) {
			return false;
		}
		
		// An empty product list returns true. A null or unknown shop returns false.
		for(ProductItem item : shops.get(aShop)) {
			if (item.checked == false) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Check if all shops in shop list of specified product are checked.
	 * 
	 * @param aProduct Product for which shop list check state should be tested.
	 * @return True if all shops on shop list are checked.
	 */
	public boolean msIsAllShopsCheckedForProduct(CartItem aProduct) {
		
		if (!validateProduct(aProduct)) {
			return false;
		}
		
		// An empty shop list returns true. A null or unknown product returns false.
		for(ShopItem item : products.get(aProduct)) {
			if (item.checked == false) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Ids in link order; empty for a null or unknown product.
	 */
	public ArrayList<Integer> msGetProductShopIds(CartItem aProduct){
		
		ArrayList<Integer> ids = new ArrayList<Integer>(); 
		
		if(validateProduct(aProduct)){
			
			for(ShopItem item : products.get(aProduct)) {
				ids.add(item.shop.getId());
			}
			
		}
		
		return ids;
		
	}
	
	/**
	 * Membership goes through HashMap lookup, i.e. CartItem's equals and hashCode, while most
	 * matching elsewhere in this class uses getId().
	 */
	private boolean validateProduct(CartItem aProduct) {
		
		if (aProduct == null) {
			Log.w(TAG, "Product is null.");
			return false;
		}
		
		if (products.get(aProduct) == null) {
			Log.w(TAG, "Product not found in products list.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Membership goes through HashMap lookup on Place, not getId().
	 */
	private boolean validateShop(Place aShop) {
		
		if (aShop == null) {
			Log.w(TAG, "Shop is null.");
			return false;
		}
		
		if (shops.get(aShop) == null) {
			Log.w(TAG, "Shop not found in shop list.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stored form of one shop; Gson maps fields by name, so renaming a field breaks reading saved
	 * data. states[i] is the checked flag for productIds[i].
	 */
	private class ShopJSON {
		public boolean[] states;
		public Place shop;
		public int[] productIds;
	}
	
	/**
	 * Stored form of one product; field names are part of the saved format. states[i] is the
	 * checked flag for shopIds[i].
	 */
	private class ProductJSON {
		public boolean[] states;
		public CartItem product;
		public int[] shopIds;
	}
	
}
