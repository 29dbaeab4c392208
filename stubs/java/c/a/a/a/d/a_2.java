// Stand-in for the chart library's bar data (the library is not served by the registry here):
// the x labels and one data set.
package c.a.a.a.d;

import java.util.List;

public class a_2 {
    public final List<String> labels;
    public final b_2 dataSet;

    public a_2(List<String> labels, b_2 dataSet) {
        this.labels = labels;
        this.dataSet = dataSet;
    }
}
