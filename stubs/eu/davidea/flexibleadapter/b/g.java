// Stands in for the sectioned-list library's sectionable interface (eu.davidea.flexibleadapter):
// an item that belongs under a header.
package eu.davidea.flexibleadapter.b;

public interface g {

    /**
     * Sets the header.
     */
    void a(f header);

    /**
     * Returns the header, or null.
     */
    f d();
}
