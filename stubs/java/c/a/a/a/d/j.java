// Stand-in for the chart library's pie data (the library is not served by the registry here):
// the slice labels and one data set.
package c.a.a.a.d;

import java.util.List;

public class j extends a_2 {
    public j(List<String> labels, k dataSet) {
        super(labels, dataSet);
    }
}
