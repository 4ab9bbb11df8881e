package elvora.com.cracknel.fragments.other;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The emoji panel. EmojiconsFragment and its grid pages (added to the same fragment manager) take
 * the parent fragment as their listener; this class adds the show/hide animation callbacks.
 */
public class AndroidEmojisFragment extends EmojiconsFragment {

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0) {
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                getListener().onAnimationStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getListener().onAnimationEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    private EmojiFragmentListener getListener() {
        return (EmojiFragmentListener) getParentFragment();
    }

    /** Implemented by the fragment that holds the panel. */
    public interface EmojiFragmentListener extends EmojiconsFragment.OnEmojiconBackspaceClickedListener,
            EmojiconGridFragment.OnEmojiconClickedListener {
        void onEmojiconBackspaceClicked(View v);

        void onEmojiconClicked(Emojicon emojicon);

        void onAnimationStarted();

        void onAnimationEnded();
    }
}
