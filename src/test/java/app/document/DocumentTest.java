/*
 * Checks how Document averages element widths as elements and a group are added, with listeners
 * attached that override nothing.
 */
package app.document;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DocumentTest {

    private static Element element(String name, float width) {
        Element element = new Element();
        element.setName(name);
        element.setWidth(width);
        return element;
    }

    @Test
    public void elementsAddedByNameGroupedAndListenedTo() {
        Document document = new Document();
        // An empty document must report an average of 0.
        assertEquals(0f, document.averageWidth(), 0f);

        Element first = element("a", 10);
        first.addListener(new ElementListener() {});
        document.addListener(new DocumentListener() {});
        document.addElement(first);
        document.addElement(element("b", 20));
        document.addElement(element("c", 0));
        document.addElement(element("d", -5));
        Group group = new Group();
        group.addChild(new Node() {});
        document.addGroup(group);
        // The expected 15 is (10+20)/2: the elements of width 0 and -5 are not counted, and the
        // group does not change it.
        assertEquals(15f, document.averageWidth(), 0f);

        // A later element under the same name replaces the earlier one in the name map.
        document.addElement(element("a", 40));
        assertEquals(30f, document.averageWidth(), 0f);
        document.addElement(element(null, 6));
        document.addElement(element(null, 3));
        // 21 is (40+20+3)/3: the second unnamed element replaces the first, as the second "a" did.
        assertEquals(21f, document.averageWidth(), 0f);
    }
}
