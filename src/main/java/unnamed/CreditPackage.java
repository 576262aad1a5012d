/*
 * Holds one store entry: the product id matched against billing results, the credits a paid
 * purchase adds and the price text.
 */
package unnamed;

/**
 * A package of credits sold in the store.
 */
public class CreditPackage {
    public final String productId;
    public final int credits;
    public final String price;

    public CreditPackage(final String productId, final int credits, final String price) {
        this.productId = productId;
        this.credits = credits;
        this.price = price;
    }
}
