// Stand-in for the chart library's bar data set (the library is not served by the registry here):
// the entries, their label and the colours to draw them in.
package c.a.a.a.d;

import java.util.List;

public class b_2 {
    public final List<c_2> entries;
    public final String label;
    public int[] colors = {0xff3f51b5};

    public b_2(List<c_2> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Sets the colours, used in turn for the entries. */
    public void a(int[] colors) {
        this.colors = colors;
    }
}
