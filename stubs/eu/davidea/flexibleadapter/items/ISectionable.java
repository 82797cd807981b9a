// Stands in for the sectioned-list library's sectionable interface (eu.davidea.flexibleadapter):
// an item that belongs under a header.
package eu.davidea.flexibleadapter.items;

public interface ISectionable<T extends IHeader> {

    /**
     * Sets the header.
     */
    void setHeader(T header);

    /**
     * Returns the header, or null.
     */
    T getHeader();
}
