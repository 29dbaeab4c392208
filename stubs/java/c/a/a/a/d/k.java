// Stand-in for the chart library's pie data set (the library is not served by the registry here):
// it holds what a bar data set holds.
package c.a.a.a.d;

import java.util.List;

public class k extends b_2 {
    public k(List<c_2> entries, String label) {
        super(entries, label);
    }
}
