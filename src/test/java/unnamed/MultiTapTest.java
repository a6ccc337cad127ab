/*
 * Drives multi-tap entry with MIDP key codes, where 48 is the 0 key and 50 the 2 key. Repeated
 * presses cycle a pending letter, and another key or 13 idle ticks commit it. The length limit of
 * 3 holds, and backspace removes the pending letter before any committed one.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class MultiTapTest extends Play {
    @Test void multiTapEntry() throws Throwable {
        Phone.run(MultiTapTest.class, "entry");
    }

    static void typed(String text, char pending) {
        expect(text.equals(MultiTapFont.getText().toString()), MultiTapFont.getText().toString());
        same(pending, MultiTapFont.getPending(), "the letter being tapped");
    }

    static void entry() {
        MultiTapFont.setMaxLength(3);
        MultiTapFont.clearText();
        for (int i = 0; i < 4; i++) {
            MultiTapFont.pressKey(50);
        }
        typed("", '2');
        // Four presses of key 50 end on '2', and the fifth wraps back to 'A'.
        MultiTapFont.pressKey(50);
        typed("", 'A');
        // A different key commits A and starts D.
        MultiTapFont.pressKey(51);
        typed("A", 'D');
        for (int i = 0; i < 12; i++) {
            MultiTapFont.tick();
        }
        typed("A", 'D');
        // Twelve ticks keep the letter pending, and the thirteenth commits it.
        MultiTapFont.tick();
        typed("AD", (char) 0);

        MultiTapFont.pressKey(48);
        MultiTapFont.pressKey(49);
        typed("AD ", '.');
        // With three characters in the text, key 57 and FIRE leave the pending '.' unchanged.
        MultiTapFont.pressKey(57);
        typed("AD ", '.');
        MultiTapFont.pressKey(-5);
        typed("AD ", '.');

        MultiTapFont.backspace();
        typed("AD ", (char) 0);
        // Three backspaces clear "AD ", and the fourth finds the text empty.
        for (int i = 0; i < 4; i++) {
            MultiTapFont.backspace();
        }
        typed("", (char) 0);
    }
}
