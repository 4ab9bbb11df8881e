/*
 * Runs the real chat and offers screens against the stub server with a seeded user signed in, then
 * prints each list's laid-out rows in on-screen order, top to bottom.
 */
package elvora.com.cracknel;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.fragments.main.PrivateChatFragment;
import elvora.com.cracknel.fragments.main.payments.OffersListFragment;
import elvora.com.cracknel.models.SmallProfile;
import elvora.com.cracknel.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: signs in alice of the stub server's data, opens
 * her chat with bob and the offers of 'google', and prints what they show. Needs stubs/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        User alice = AppHost.signIn(1);
        // Bob's profile is fetched with the session of user 1, who is the one signed in.
        User bob = new com.google.gson.Gson().fromJson(AppHost.rpc(1, "getFullProfile", "{\"userId\":2}"), User.class);
        // Uses bob's first image as the avatar, so the seeded profile needs at least one image.
        SmallProfile opponent = new SmallProfile(bob.getUserId(), bob.getImages()[0].getPath(), bob.getUsername());

        DynamicInitialFragmentActivity chat = AppHost.open(PrivateChatFragment.class,
                PrivateChatFragment.newInstance(opponent, bob.getUsername(), false).getArguments());
        RecyclerView messages = chat.findViewById(R.id.rvChatMessages);
        // Waits until rows are laid out, which needs the server's reply.
        AppHost.await(() -> messages.getChildCount() > 0);
        print("Chat of " + alice.getUsername() + " with " + chat.getTitle(), messages);

        DynamicInitialFragmentActivity offers = AppHost.open(OffersListFragment.class,
                OffersListFragment.newInstance("google", "Coins", false).getArguments());
        RecyclerView list = offers.findViewById(R.id.rvList);
        AppHost.await(() -> list.getChildCount() > 0);
        print("Offers (google) for " + alice.getCountry(), list);
    }

    private static void print(String title, RecyclerView list) {
        System.out.println("== " + title);
        // The chat's list is reversed: its newest row, position 0, is at the bottom.
        boolean reversed = ((LinearLayoutManager) list.getLayoutManager()).getReverseLayout();
        int count = list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // With reverse layout, for example with count 3, i = 0, 1, 2 read positions 2, 1, 0,
            // so the oldest row, shown at the top, is printed first.
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(reversed ? count - 1 - i : i);
            // Rows that are not laid out have no holder and are skipped.
            if (row != null) {
                System.out.println("  " + String.join(" | ", AppHost.shownTexts(row.itemView)));
            }
        }
    }
}
