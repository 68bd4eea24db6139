package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.ui.glass.HomePanels;
import net.bravovan.stubs.Accounts;

class FriendsViewTest {

    @Test
    void friendsPageAndHomeCardShowWhoIsOnlineAndWhatTheyPlay() throws Exception {
        Friends.signIn();
        JsonObject presence = new JsonObject();
        presence.addProperty("kind", "server");
        presence.addProperty("detail", "localhost:25565");
        Friends.call("/v1/social/presence", presence);
        Friends.await(() -> LauncherSocial.snapshot().friends.stream()
                .anyMatch(f -> f.uuid.equals(Accounts.FRIEND) && f.online));

        List<String> page = Stand.fx(() -> texts(FriendsView.build(null)));
        assertTrue(page.contains("1 online"), page.toString());
        assertTrue(page.contains("Friend"), page.toString());
        assertTrue(page.contains("Playing on localhost:25565"), page.toString());

        List<String> joined = new ArrayList<>();
        List<String> card = Stand.fx(() -> {
            Node node = HomePanels.friends(joined::add, () -> {});
            all(node).stream().filter(n -> n instanceof Button b && "Join".equals(b.getText()))
                    .forEach(n -> ((Button) n).fire());
            return texts(node);
        });
        assertTrue(card.contains("1 ONLINE"), card.toString());
        assertTrue(card.contains("Playing on localhost:25565"), card.toString());
        assertEquals(List.of("localhost:25565"), joined);
    }

    static List<Node> all(Node node) {
        List<Node> out = new ArrayList<>(List.of(node));
        if (node instanceof javafx.scene.control.ScrollPane s && s.getContent() != null) out.addAll(all(s.getContent()));
        if (node instanceof Parent p) for (Node child : p.getChildrenUnmodifiable()) out.addAll(all(child));
        return out;
    }

    static List<String> texts(Node node) {
        return all(node).stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).toList();
    }
}
