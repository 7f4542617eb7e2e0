/*
 * Plain stand-in for a PC/SC card reader: a javax.smartcardio provider with one reader, for
 * machines without one. It offers the TerminalFactory type "Stub". It is chosen by two java
 * options: -Djava.security.properties=stubs/smartcardio-stub.security (puts this provider in the
 * place of SunPCSC) and -Djavax.smartcardio.TerminalFactory.DefaultType=Stub (the type
 * TerminalFactory.getDefault() uses). See StubTerminal for how the card is inserted and removed.
 */
package smartcardio.stub;

import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StubTerminalProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public StubTerminalProvider() {
        super("SmartcardioStub", "1.0", "Stand-in smart-card reader (TerminalFactory type Stub)");
        put("TerminalFactory.Stub", Factory.class.getName());
    }

    /** The factory: one reader, shared by everyone who asks. */
    public static class Factory extends TerminalFactorySpi {

        private static final CardTerminal READER = new StubTerminal();

        public Factory() {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) throws CardException {
                    if (state == State.ALL
                            || (state == State.CARD_PRESENT && READER.isCardPresent())
                            || (state == State.CARD_ABSENT && !READER.isCardPresent())) {
                        return Collections.singletonList(READER);
                    }
                    if (state == State.CARD_PRESENT || state == State.CARD_ABSENT) {
                        return Collections.emptyList();
                    }
                    throw new UnsupportedOperationException("stand-in reader: list(" + state + ")");
                }

                @Override
                public boolean waitForChange(long timeout) {
                    throw new UnsupportedOperationException("stand-in reader: waitForChange");
                }
            };
        }
    }
}
