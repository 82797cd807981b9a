// Stands in for the sectioned-list library's header item base (eu.davidea.flexibleadapter).
package eu.davidea.flexibleadapter.b;

public abstract class b_2<VH extends eu.davidea.b.b_2> extends a_2<VH> implements f {
}
