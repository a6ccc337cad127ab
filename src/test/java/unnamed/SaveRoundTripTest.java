/*
 * Saves and reloads a game while the pump holds an enemy. It checks that the loaded digger and the
 * pumped enemy are the very objects on the field, so pumping on pops the field's enemy and leaves
 * 3 of 4.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class SaveRoundTripTest extends Play {
    @Test void actorsHeldInTwoPlacesStayOneAfterLoading() throws Throwable {
        Phone.run(SaveRoundTripTest.class, "roundTrip");
    }

    static void roundTrip() throws Exception {
        newGame();
        Player enemy = enemy();
        GameCore.player.posX = enemy.posX;
        // One cell above the enemy and facing it with direction 2, as in Play.pop, so two ticks of
        // fire catch it.
        GameCore.player.posY = enemy.posY - 256;
        GameCore.player.direction = 2;
        hold(FIRE, 2);
        expect(!enemy.isActive(), "the pump holds the enemy");

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        GameCore.save(new DataOutputStream(saved));
        GameCore.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        // onField compares by reference, so this holds only if the loaded digger and the field's
        // digger are one object.
        expect(GameCore.player != null && onField(GameCore.player), "the digger on the field is the digger");
        same(4, enemies().length, "enemies");
        // pumping on pops the enemy on the field, so the pump holds that one and no copy
        canvas().keyPressed(FIRE);
        // At most 60 ticks; the loop ends as soon as an enemy leaves the field.
        for (int i = 0; i < 60 && enemies().length == 4; i++) {
            tick(1);
        }
        canvas().keyReleased(FIRE);
        same(3, enemies().length, "enemies after the pump");
    }
}
