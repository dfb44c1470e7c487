/*
 * A labelled container that keeps its child nodes in the order they were added.
 */
package app.document;

import java.util.ArrayList;
import java.util.List;

public class Group {

    private String label;
    private List children;

    public Group(){
        children = new ArrayList();
    }

    public void addChild(Node child){
        children.add(child);
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
