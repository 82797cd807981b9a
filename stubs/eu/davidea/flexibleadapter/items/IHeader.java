// Stands in for the sectioned-list library's header interface (eu.davidea.flexibleadapter):
// an item shown once above the items that name it as their header.
package eu.davidea.flexibleadapter.items;

public interface IHeader {
}
