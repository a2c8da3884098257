package product;

/**
 * Build flavour: false in the free build.
 */
public class Product {
    public static boolean PRO = false;
}
