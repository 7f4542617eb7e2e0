/*
 * Plain stand-in for a PC/SC card reader (see StubTerminalProvider). The reader holds a card
 * while the card file exists: the file named by the system property smartcardio.stub.card,
 * by default <java.io.tmpdir>/smartcardio-stub-card. The file holds the card's ATR in hex
 * (spaces allowed). Writing the file inserts the card, deleting it removes the card.
 * The card answers getATR, getProtocol and disconnect; it has no channels.
 */
package smartcardio.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class StubTerminal extends CardTerminal {

    static Path cardFile() {
        return Path.of(System.getProperty("smartcardio.stub.card",
                Path.of(System.getProperty("java.io.tmpdir"), "smartcardio-stub-card").toString()));
    }

    @Override
    public String getName() {
        return "Stub Reader 00 00";
    }

    @Override
    public boolean isCardPresent() {
        return Files.exists(cardFile());
    }

    @Override
    public Card connect(String protocol) throws CardException {
        byte[] atr;
        try {
            atr = HexFormat.of().parseHex(new String(Files.readAllBytes(cardFile()), StandardCharsets.US_ASCII)
                    .replaceAll("\\s", ""));
        } catch (IOException | IllegalArgumentException e) {
            // A missing card file gives a plain CardException here, not the
            // CardNotPresentException that javax.smartcardio specifies.
            throw new CardException("no card in " + getName() + ": " + e);
        }
        if (atr.length == 0) {
            throw new CardException("no ATR in " + cardFile());
        }
        final ATR cardAtr = new ATR(atr);
        // Any protocol is accepted, with "*" giving T=1, whereas javax.smartcardio rejects invalid
        // ones with IllegalArgumentException.
        final String cardProtocol = protocol.equals("*") ? "T=1" : protocol;
        return new Card() {
            @Override public ATR getATR() { return cardAtr; }
            @Override public String getProtocol() { return cardProtocol; }
            @Override public void disconnect(boolean reset) { }
            // Channels and control commands throw UnsupportedOperationException here, where a real
            // card exchanges APDUs.
            @Override public CardChannel getBasicChannel() { throw new UnsupportedOperationException("stand-in card"); }
            @Override public CardChannel openLogicalChannel() { throw new UnsupportedOperationException("stand-in card"); }
            @Override public void beginExclusive() { }
            @Override public void endExclusive() { }
            @Override public byte[] transmitControlCommand(int code, byte[] command) {
                throw new UnsupportedOperationException("stand-in card");
            }
        };
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        // A negative timeout returns at once, whereas CardTerminal specifies
        // IllegalArgumentException.
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (isCardPresent() != present) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new CardException(e.toString());
            }
        }
        return true;
    }
}
