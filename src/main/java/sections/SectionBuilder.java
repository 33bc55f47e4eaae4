package sections;

import java.util.ArrayList;
import java.util.List;

import prirobex.X509Certificate2;

/**
 * The rows of SectionAdapter for a list of certificates: one row each, in the list's order.
 */
public final class SectionBuilder {

    private SectionBuilder() {
    }

    public static List<X509Certificate2> build(List<X509Certificate2> certificates) {
        // A fresh copy, so clearing the adapter's list leaves the caller's list intact.
        return new ArrayList<>(certificates);
    }
}
