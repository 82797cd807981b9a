// Stand-in for the item animator library class b.a.a.a.b_2 that MemoryCleanActivity sets on its
// running-app list: the support library's default item animator, whose remove animation fades a
// row out while the rows below move up. Only the constructor is called.
package b.a.a.a;

import android.support.v7.widget.DefaultItemAnimator;

public class b_2 extends DefaultItemAnimator {
}
