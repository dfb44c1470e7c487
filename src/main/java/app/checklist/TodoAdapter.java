/*
 * Shows a checklist's direct sub-items in a RecyclerView as one flat row list: pending items
 * first, then a "completed" label row, then completed items. The label and completed rows are left
 * out as getItemCount decides. Every row maps its adapter position onto rootItem's two lists with
 * the same arithmetic: below P (the pending count) is pending, P is the label, and above P is
 * completed index position - P - 1. Swipes remove an item and hold it in removedItem and
 * swipedPosition until the undo bar is tapped or its timer runs out. Drags reorder pending items,
 * taps on a row's icon move it between the lists, and each change is reported through
 * changeListener.
 */
package app.checklist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.R;

import java.util.Collections;

import app.notebook.Note;
import app.ui.UiUtils;

public class TodoAdapter extends RecyclerView.Adapter {

	interface TodoChangeListener {
		void onSelectionCleared();

		void onDataChanged();
	}

	private TodoItem rootItem;
	private RecyclerView recyclerView;
	/**
	 * Told through onDataChanged after each change this adapter makes to the lists, including
	 * drags, swipes, ticks and collapse toggles.
	 */
	private TodoChangeListener changeListener;

	private LinearLayout undoBar;
	/**
	 * Together with removedItem this holds only the latest swipe, so a second swipe before undo
	 * overwrites the first.
	 */
	private int swipedPosition;
	private TodoItem removedItem;
	private Note themeSettings;
	
	
	/**
	 * The undo bar must be non-null, because its click listener is set here and tapping it runs
	 * undoRemove.
	 */
	public TodoAdapter(TodoItem rootItem, TodoChangeListener aChangeListener, Note aTheme, 
			LinearLayout aUndoBar) {
		this.rootItem = rootItem;
		this.changeListener = aChangeListener;
		this.themeSettings= aTheme;
		this.undoBar= aUndoBar;
		this.undoBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoRemove();
			}
		});
	}

	@Override
	public int getItemCount() {
		// add a spacer lbl after pending before completed items
		boolean collapsed = rootItem.collapsed;
		int itemCount = 0;
		// With P = 3 and C = 2, collapsed gives 4 rows (pending plus label) and expanded gives 6.
		// With C = 0 and expanded, the label row is dropped and only P rows show.
		if (collapsed) {
			itemCount = rootItem.pendingItems.size() + 1;
		} else {
			if (rootItem.pendingItems.size() == 0 && rootItem.completedItems.size() == 0) {
				itemCount = 0;
			} else {
				if (rootItem.completedItems.size() == 0) {
					itemCount = rootItem.pendingItems.size();
				} else {
					itemCount = rootItem.pendingItems.size() + rootItem.completedItems.size() + 1;
				}
			}
		}
		return itemCount;
	}

	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// The RecyclerView is kept and the swipe and drag helper is attached on each attach.
		this.recyclerView = recyclerView;
		attachItemTouchHelper(recyclerView);
	}

	/* Swipe to Remove and Drag to rearrange */
	private void attachItemTouchHelper(RecyclerView recyclerView) {
		int dragDirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		int swipeDirs = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		ItemTouchHelper.SimpleCallback touchHeper = new ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
					RecyclerView.ViewHolder target) {
				// drag up down
				int totalPendingCount = rootItem.pendingItems.size();

				int from = viewHolder.getAdapterPosition();
				int to = target.getAdapterPosition();
				// Only moves that start and end inside the pending rows change data. Adjacent
				// swaps shift the others by one, e.g. moving 0 to 2 turns [A,B,C] into [B,A,C] and
				// then [B,C,A].
				if (from < totalPendingCount && to < totalPendingCount) {
					if (from < to) {
						for (int i = from; i < to; i++) {
							Collections.swap(rootItem.pendingItems, i, i + 1);
						}
					} else {
						for (int i = from; i > to; i--) {
							Collections.swap(rootItem.pendingItems, i, i - 1);
						}
					}
					recyclerView.getAdapter().notifyItemMoved(from, to);
					changeListener.onDataChanged();
				}
				// Returns true even when the move was ignored, so the helper keeps tracking the
				// drag.
				return true;
			}
			
			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
					float dX, float dY, int actionState, boolean isCurrentlyActive) {
				int totalPendingCount = rootItem.pendingItems.size();
				// Rows at or below the label are not drawn at their dragged offset, so the label
				// and completed rows stay in place while dragged.
				if (viewHolder.getAdapterPosition() >= totalPendingCount && actionState == ItemTouchHelper.ACTION_STATE_DRAG)
					return;
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				int totalPendingCount = rootItem.pendingItems.size();
				int position = viewHolder.getAdapterPosition();
				// Uses the same position mapping as bind. A swipe on the label row at P matches
				// neither branch, so both lists and removedItem are left unchanged.
				if (position < totalPendingCount) {
					swipedPosition = position;
					removedItem = (TodoItem) rootItem.pendingItems.remove(position);
				} else if (position > totalPendingCount) {
					removedItem = (TodoItem) rootItem.completedItems.remove(position - totalPendingCount - 1);
					swipedPosition = position;
				}
				changeListener.onDataChanged();
				// Slides the undo bar back to its resting offset; it is made VISIBLE only when
				// that animation ends.
				undoBar.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						undoBar.setVisibility(View.VISIBLE);
					}
				});

				// Cancelling the pending hide first restarts the 4000 ms window, so each swipe
				// gets the full time.
				undoBar.removeCallbacks(hideUndoBar);
				undoBar.postDelayed(hideUndoBar, 4000);
				// A full refresh is used because removal shifts the label position and the later
				// rows.
				notifyDataSetChanged();
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHeper);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}
	
	/**
	 * Ends the undo window. Nulling removedItem makes a later undoRemove restore nothing, and the
	 * bar slides down by its own height before it is set GONE.
	 */
	Runnable hideUndoBar = new Runnable() {
		@Override
		public void run() {
			removedItem = null;
			undoBar.animate().translationY(undoBar.getHeight()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					undoBar.setVisibility(View.GONE);
				}
			});
		}
	};

	private void undoRemove() {
		// P is counted after the removal. For a pending swipe at 2 with P = 3 before, P is now 2,
		// and 2 <= 2 reinserts at 2. A completed swipe leaves P unchanged, so position - P - 1 is
		// the original index. An item is put back once; a swipe of the label alone puts back none.
		int totalPendingCount = rootItem.pendingItems.size();
		int position = swipedPosition;
		if (removedItem != null && position <= totalPendingCount) {
			rootItem.pendingItems.add(position, removedItem);
		} else if (removedItem != null && position > totalPendingCount) {
			rootItem.completedItems.add(position - totalPendingCount - 1, removedItem);
		}
		removedItem = null;
		notifyDataSetChanged();
		// Hides the bar at once with no animation; any hideUndoBar already posted still runs when
		// its delay ends.
		this.undoBar.setVisibility(View.GONE);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		bindItem((TodoViewHolder) holder, position);
	}

	public void bindItem(TodoViewHolder holder, final int position) {
		holder.bind(position);
	}

	@Override
	public TodoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row inflates the same layout, which contains both the item container and the label
		// container; bind shows one and hides the other.
		View todo_list_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_list_item,
				parent, false);
		TodoViewHolder holder = new TodoViewHolder(todo_list_item);
		return holder;
	}

	public class TodoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView nameView;
		TextView subtaskStatus;
		ImageView selectionIcon;
		ImageView arrowRight, arrowDown;
		LinearLayout itemContainer;
		LinearLayout completedContainer;

		public TodoViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.todo_list_item_name);
			subtaskStatus = itemView.findViewById(R.id.subtask_status);
			selectionIcon = itemView.findViewById(R.id.imgSelection);
			arrowDown = itemView.findViewById(R.id.arrow_down);
			arrowRight = itemView.findViewById(R.id.arrow_right);

			selectionIcon.setOnClickListener(this);

			itemContainer = itemView.findViewById(R.id.todoitem_container);
			itemContainer.setOnClickListener(this);
			
			completedContainer = itemView.findViewById(R.id.completed_lbl_container);
			completedContainer.setOnClickListener(this);

		}

		/**
		 * Picks the row kind from position and P. Every branch sets visibility, icon and
		 * strike-through explicitly, because recycled holders keep the state of the row they last
		 * showed.
		 */
		public void bind(int position) {
			int totalPendingCount = rootItem.pendingItems.size();
			TodoItem todoItem = null;

			if (position < totalPendingCount) {
				todoItem = (TodoItem) rootItem.pendingItems.get(position);
				itemContainer.setVisibility(View.VISIBLE);
				completedContainer.setVisibility(View.GONE);
				selectionIcon.setImageDrawable(
						selectionIcon.getResources().getDrawable(R.drawable.ic_todo_unticked));
				nameView.setPaintFlags(nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			} else if (position == totalPendingCount) {
				itemContainer.setVisibility(View.GONE);
				completedContainer.setVisibility(View.VISIBLE);
				// A right arrow shows the completed list as collapsed and a down arrow as
				// expanded.
				if (rootItem.collapsed) {
					arrowDown.setVisibility(View.GONE);
					arrowRight.setVisibility(View.VISIBLE);
				} else {
					arrowDown.setVisibility(View.VISIBLE);
					arrowRight.setVisibility(View.GONE);
				}
			} else if (position > totalPendingCount) {
				todoItem = (TodoItem) rootItem.completedItems.get(position - totalPendingCount - 1);
				itemContainer.setVisibility(View.VISIBLE);
				completedContainer.setVisibility(View.GONE);
				selectionIcon.setImageDrawable(selectionIcon.getResources()
						.getDrawable(R.drawable.ic_check_circle_outline));
				nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}

			if (todoItem != null) {
				String note = todoItem.getText();
				nameView.setText(note);

				int completeCount = todoItem.completedItems.size();
				int totalCount = todoItem.pendingItems.size() + completeCount;
				// Counts only the item's direct sub-items, e.g. 1 completed and 2 pending give "1
				// of 3"; with none the status is hidden.
				if (totalCount > 0) {
					String completedStr = completeCount + " of " + totalCount;
					subtaskStatus.setText(completedStr);
					subtaskStatus.setVisibility(View.VISIBLE);
				} else {
					subtaskStatus.setVisibility(View.GONE);
				}

				String color = todoItem.getColor();
				// An item without a colour, null or empty, gets a fixed default background
				// instead.
				if (color == null || color.isEmpty()) {
					itemView.setBackgroundColor(Color.parseColor("#22000000"));
				} else {
					itemView.setBackgroundColor(Color.parseColor(color));
				}

			}

			// The last row gets a bottom margin of 72 dp converted to pixels, e.g. 144 px at
			// density 2.0. Every other row resets it to 0 for recycled holders.
			int lastItemPosition = getItemCount();
			if ((position + 1) == lastItemPosition) {
				setBottomMargin(itemView, (int) (Resources.getSystem().getDisplayMetrics().density * 72));
			} else {
				setBottomMargin(itemView, 0);
			}

			// calculateLuminance gives a value from 0 to 1 for the theme colour. At 0.2 or above
			// the item background is tinted dark, and below it is tinted light.
			double contrast = ColorUtils.calculateLuminance(Color.parseColor(themeSettings.getColor()));
			Drawable dr = null;
	        if (contrast >= 0.2) {
	        	dr = itemContainer.getBackground();
		        dr.setTint(Color.parseColor("#77120F0F"));	        	
	        } else {
	        	dr = itemContainer.getBackground();
		        dr.setTint(Color.parseColor("#66E3D7D7"));
	        }
		}
		
		public void setBottomMargin(View view, int aMargin) {
			// Layouts whose params carry no margins are left untouched.
			if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, aMargin);
				view.requestLayout();
			}
		}

		@Override
		public void onClick(View v) {
			// Ticking moves the item to the top (index 0) of the other list and sets its completed
			// flag to match.
			if (v == selectionIcon) {
				TodoItem todoItem = null;
				int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				int totalPendingCount = rootItem.pendingItems.size();
				if (position < totalPendingCount) {
					todoItem = (TodoItem) rootItem.pendingItems.remove(position);
					todoItem.completed = true;
					rootItem.completedItems.add(0, todoItem);
				} else if (position > totalPendingCount) {
					todoItem = (TodoItem) rootItem.completedItems.remove(position - totalPendingCount - 1);
					todoItem.completed = false;
					rootItem.pendingItems.add(0, todoItem);
				}
			} else if (v == completedContainer) {
				// Only the label container, which is visible on the label row alone, toggles
				// collapsed; getItemCount then hides or shows the completed rows.
				rootItem.collapsed = !rootItem.collapsed;
			} else if (v == itemContainer) {
				int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				int pending = rootItem.pendingItems.size();
				TodoItem todoItem = null;
				if (position < pending) {
					todoItem = (TodoItem) rootItem.pendingItems.get(position);
				} else if (position > pending) {
					todoItem = (TodoItem) rootItem.completedItems.get(position - pending - 1);
				}
				
				// Opens the edit fragment for the tapped item, sharing this adapter's listener and
				// theme. It returns before the shared refresh below because no list changed.
				NoteEditFragment frag = NoteEditFragment.newInstance(todoItem);
				frag.changeListener = changeListener;
				frag.themeSettings= themeSettings;
		        ((AppCompatActivity) v.getContext()).getSupportFragmentManager().beginTransaction()
		        .replace(R.id.container, frag, frag.getTag()).addToBackStack("Update Note").commit();
		        UiUtils.hideKeyboard((AppCompatActivity) v.getContext());
		        return;
			}

			// Reached after a tick or a collapse toggle; a full refresh covers the rows that
			// shifted.
			changeListener.onDataChanged();
			notifyDataSetChanged();
		}
	}
}
