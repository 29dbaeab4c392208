/*
 * Stores items in insertion order; forEach visits a copy, so items a visitor adds during a pass
 * are kept but not visited until the next pass.
 */
package net.ixralix.mobkiosk.util;

import java.util.ArrayList;
import java.util.List;

class ItemList<L> {
    private List<L> items = new ArrayList<L>();

    public void add(L l) {
        items.add(l);
    }

    public void forEach(ItemVisitor<L> visitor) {
        List<L> temp = new ArrayList<L>(items);

        for (L item : temp) {
            visitor.visit(item);
        }
    }

    public interface ItemVisitor<L> {
        public void visit(L l);
    }
}
