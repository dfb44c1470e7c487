/*
 * A checklist item that is also a tree node: each item holds its own pending and completed
 * sub-item lists, a parent link and a depth. fromJson rebuilds the tree through the recursive
 * parseItems and marks each child completed by which list it lands in. toJson writes it back
 * through the recursive toJsonArray, and toText prints it as indented plain text.
 */
package app.checklist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoItem {

	private String text;
	private String color;
	/**
	 * The root, with no parent, has depth 0, and each child has its parent's depth plus one.
	 */
	private int depth;
	private TodoItem parent;
	List<TodoItem> pendingItems; // sub items yet to complete
	List<TodoItem> completedItems;// completed on selection
	boolean completed; // moves from pending to completed
	boolean collapsed;

/*
 	{
      "todo_item":"Market Research",
      "todo_item_color": "#FDE253",
      "todolist_pending": [
        {"todo_item":"Market Size","todo_item_color": "","todolist_pending": [],"todolist_completed": []},
        {"todo_item":"Customer Reviews","todo_item_color": "","todolist_pending": [],"todolist_completed": []}
      ],
      "todolist_completed": [
        {"todo_item":"Business idea","todo_item_color": "","todolist_pending": [],"todolist_completed": []}
      ],
      "todolist_completed_collapsed": false
    }
 */

	public TodoItem(String name, TodoItem aParent) {
		this.text = name;
		this.parent = aParent;
		if (this.parent != null) {
			this.depth = parent.depth + 1;
		}
		pendingItems = new ArrayList<TodoItem>();
		completedItems = new ArrayList<TodoItem>();
	}

	private void parseItems(List items, JSONArray jsonItems, TodoItem parentTodoItem) {
		JSONArray jObject = null;
		JSONObject jo = null;
		TodoItem subItem;
		try {
			for (int i = 0; i < jsonItems.length(); i++) {
				jo = (JSONObject) jsonItems.getJSONObject(i);
				subItem = new TodoItem(jo.getString("todo_item"), parentTodoItem);
				// optString returns an empty string when the colour key is absent.
				subItem.setColor(jo.optString("todo_item_color"));
				items.add(subItem);
				// The completed flag is true only when items is the parent's own completedItems
				// list.
				if (items == parentTodoItem.completedItems) {
					subItem.completed = true;
				} else {
					subItem.completed = false;
				}
				// Recurses into both child lists, with the new item as parent, so the depth and
				// parent links follow the nesting.
				jObject = jo.optJSONArray("todolist_pending");
				if (jObject != null) {
					parseItems(subItem.pendingItems, jObject, subItem);
				}
				jObject = jo.optJSONArray("todolist_completed");
				if (jObject != null) {
					parseItems(subItem.completedItems, jObject, subItem);
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Each item is wrapped in its own try, so a failing item is skipped and the rest are still
	 * written.
	 */
	private JSONArray toJsonArray(List items) {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < items.size(); i++) {
			try {
				TodoItem subItem = (TodoItem) items.get(i);

				JSONObject todoObject = new JSONObject();
				todoObject.put("todo_item", subItem.text);
				// Empty colours and empty child lists are left out. Children never write completed
				// or collapsed, since their list placement carries the completed state.
				if (subItem.color != null && !subItem.color.isEmpty())
					todoObject.put("todo_item_color", subItem.color);
				if (subItem.pendingItems.size() > 0) {
					todoObject.put("todolist_pending", toJsonArray(subItem.pendingItems));
				}
				if (subItem.completedItems.size() > 0) {
					todoObject.put("todolist_completed", toJsonArray(subItem.completedItems));
				}
				jsonArray.put(todoObject);
			} catch (Exception e) {
			}
		}
		return jsonArray;
	}

	private void appendItems(TodoItem item, StringBuffer sb, int start) {
		// Indent grows by two spaces per level, so the root's children get two spaces and
		// grandchildren four.
		start = start + 1;
		for (int i = 0; i < item.pendingItems.size(); i++) {
			TodoItem subitem = (TodoItem) item.pendingItems.get(i);

			sb.append("\n");
			for (int j = 0; j < start; j++) {
				sb.append("  ");
			}
			sb.append("\u25a2 " + subitem.text);
			if (subitem.pendingItems.size() > 0 || subitem.completedItems.size() > 0) {
				appendItems(subitem, sb, start);
			}
		}
		
		for (int i = 0; i < item.completedItems.size(); i++) {
			TodoItem subitem = (TodoItem) item.completedItems.get(i);

			sb.append("\n");
			for (int j = 0; j < start; j++) {
				sb.append("  ");
			}
			sb.append("\u2714\ufe0f" + subitem.text);
			if (subitem.pendingItems.size() > 0 || subitem.completedItems.size() > 0) {
				appendItems(subitem, sb, start);
			}
		}
	}

	
	public String getColor() {
		return color;
	}

	public int getDepth() {
		return this.depth;
	}

	public String toJson() {
		String json = null;
		JSONArray pendingItems = toJsonArray(this.pendingItems);
		JSONArray completedItems = toJsonArray(this.completedItems);
		JSONObject todoObject = new JSONObject();
		try {
			todoObject.put("todo_item", this.text);
			if (this.color != null && !this.color.isEmpty())
				todoObject.put("todo_item_color", this.color);
			// The root always writes both arrays, even when empty, along with its collapsed flag.
			todoObject.put("todolist_pending", pendingItems);
			todoObject.put("todolist_completed", completedItems);
			todoObject.put("todolist_completed_collapsed", collapsed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json = todoObject.toString();
		return json;
	}

	public TodoItem getParent() {
		return parent;
	}

	/**
	 * Starts with the root text and adds one line per descendant, pending before completed at
	 * every level. For example, "Market Research" with pending "Market Size" yields the root line
	 * followed by a two-space indented "Market Size" line with its marker.
	 */
	public String toText() {
		StringBuffer todolistAsString = new StringBuffer();
		todolistAsString.append(text);
		appendItems(this, todolistAsString, 0);
		return todolistAsString.toString();
	}

	public String getText() {
		return text;
	}

	/**
	 * Accepts either the object format shown above or an array of {"status": boolean, "note":
	 * string}. The array form is converted, with status true going to completed. Both lists are
	 * cleared first, so calling this replaces any earlier content. Returns false when no item list
	 * was found, e.g. for text that is not JSON, and then both lists stay empty.
	 */
	public boolean fromJson(String jsonArrayString) {
		pendingItems.clear();
		completedItems.clear();
		JSONObject todoObject = null;
		try {
			todoObject = new JSONObject(jsonArrayString);// assume JsonObject first
		} catch (JSONException e1) {
			// todoObject is null
		}

		if (todoObject == null) {
			try {
				todoObject = new JSONObject();
				JSONArray jsonItems = new JSONArray(jsonArrayString);
				JSONArray pendingItems = new JSONArray();
				JSONArray completedItems = new JSONArray();
				for (int i = 0; i < jsonItems.length(); i++) {
					JSONObject jo = (JSONObject) jsonItems.getJSONObject(i);
					boolean completed = jo.getBoolean("status");
					String desc = jo.getString("note");
					JSONObject item = new JSONObject();
					item.put("todo_item", desc);
					if (completed) {
						completedItems.put(item);
					} else {
						pendingItems.put(item);
					}
				}
				todoObject.put("todolist_pending", pendingItems);
				todoObject.put("todolist_completed", completedItems);
			} catch (JSONException e) {
			}
		}

		// In the array form no root text or colour exists, so both become empty strings.
		this.text = todoObject.optString("todo_item");
		this.color = todoObject.optString("todo_item_color");

		JSONArray pendingItems = todoObject.optJSONArray("todolist_pending");
		if (pendingItems != null)
			parseItems(this.pendingItems, pendingItems, this);

		JSONArray completedItems = todoObject.optJSONArray("todolist_completed");
		if (completedItems != null)
			parseItems(this.completedItems, completedItems, this);

		// Defaults to false when the key is absent, e.g. in the array form.
		this.collapsed = todoObject.optBoolean("todolist_completed_collapsed");
		return pendingItems != null || completedItems != null;
	}

	public void setColor(String adesc) {
		color = adesc;
	}

	public void setText(String aText) {
		text = aText;
	}
}
