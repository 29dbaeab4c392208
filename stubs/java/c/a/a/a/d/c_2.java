// Stand-in for the chart library's entry class (the library is not served by the registry here):
// one value at an x index.
package c.a.a.a.d;

public class c_2 {
    public final float value;
    public final int index;

    public c_2(float value, int index) {
        this.value = value;
        this.index = index;
    }
}
