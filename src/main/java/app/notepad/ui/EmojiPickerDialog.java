/*
 * Shows a bottom sheet with a five-column grid of emojis and reports the one tapped. setupDialog
 * inflates the sheet and hooks a callback that dismisses the fragment once the sheet is hidden. It
 * then installs an EmojiAdapter, whose list getEmojis builds from an app string array. A tap
 * passes the emoji string to the optional listener and then dismisses the sheet, whether or not a
 * listener is set.
 */
package app.notepad.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class EmojiPickerDialog extends BottomSheetDialogFragment {

    /**
     * Read at click time, so it can be set any time before a tap. When null, a tap only dismisses
     * the sheet.
     */
    private EmojiSelectListener listener;

    public interface EmojiSelectListener {
        void onEmojiSelected(String emoji);
    }

    public void setListener(EmojiSelectListener listener) {
        this.listener = listener;
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback
            = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Ties the sheet's hidden state to dismissing the fragment, so a sheet that is swiped
            // away also ends the dialog fragment.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sticker_emoji_dialog, null);
        dialog.setContentView(contentView);

        // After setContentView, the inflated view sits inside the bottom sheet container, whose
        // layout params belong to a CoordinatorLayout. That container's behavior is where the hide
        // callback is registered.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }

        View containerView = (View) contentView.getParent();
        // A transparent container leaves the inflated layout's own background as the only one
        // drawn.
        containerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        RecyclerView rvEmoji = contentView.findViewById(R.id.rvEmoji);
        // Five columns per row, so the emoji count sets the rows: for example, 23 emojis give five
        // rows, and the last row holds three.
        rvEmoji.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        rvEmoji.setAdapter(new EmojiAdapter());
    }

    /**
     * The emojis of R.array.photo_editor_emoji, given there as Unicode code points ("0x1F600"),
     * as strings. PhotoEditor 3 ships no emoji list of its own; the app provides it.
     */
    public static ArrayList<String> getEmojis(Context context) {
        // Integer.decode reads the 0x prefix as hex. Character.toChars turns a code point above
        // 0xFFFF into a surrogate pair, so each such entry becomes a two-char string. A malformed
        // entry throws NumberFormatException, and no list is returned.
        ArrayList<String> emojis = new ArrayList<>();
        for (String codePoint : context.getResources().getStringArray(R.array.photo_editor_emoji)) {
            emojis.add(new String(Character.toChars(Integer.decode(codePoint))));
        }
        return emojis;
    }

    public class EmojiAdapter extends RecyclerView.Adapter {
        /**
         * Built when the adapter is constructed in setupDialog, reading resources through the host
         * activity. The raw list holds only Strings, which the casts in binding and clicking rely
         * on.
         */
        ArrayList emojis = getEmojis(getActivity());

        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_emoji, parent, false);
            EmojiViewHolder evh = new EmojiViewHolder(v);
            return evh;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindEmoji((EmojiViewHolder) holder, position);
        }

        public void bindEmoji(EmojiViewHolder holder, int position) {
            holder.emojiText.setText((CharSequence) emojis.get(position));
        }

        @Override
        public int getItemCount() {
            return emojis.size();
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {
            TextView emojiText;

            EmojiViewHolder(View v) {
                super(v);
                emojiText = v.findViewById(R.id.txtEmoji);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getLayoutPosition gives the row's current index into the same emojis
                        // list that bound the row.
                        if (listener != null) {
                            listener.onEmojiSelected((String) getEmojiAdapter()
                                    .emojis.get(getLayoutPosition()));
                        }
                        // Dismissal follows every tap, with or without a listener.
                        dismiss();
                    }
                });
            }

            /**
             * Returns the enclosing adapter instance, whose emojis list the click handler reads.
             */
            final EmojiAdapter getEmojiAdapter() {
                return EmojiAdapter.this;
            }
        }
    }
}
