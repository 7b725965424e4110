package ru.zenrenix.www.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.OutMessage;
import ru.zenrenix.www.SoundStorage;

/** Rules of Utils that the screens, the storages and the network rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** The meter's time, the park list's block countdown, the bill's amounts and the messages' times (a date when not today). */
    @Test
    public void timeAndAmountFormats() {
        assertEquals("01:02:05", Utils.sec2String(3725L));
        assertEquals("-00:00:05", Utils.sec2String(-5L));
        assertEquals("1:02:05", Utils.sec2String(3725));
        assertEquals("01:05", Utils.sec2String(65));
        assertEquals("-01:05", Utils.sec2String(-65));
        assertEquals("12,50", Utils.amnt2Str(12.5f));
        assertEquals(3f, Utils.RoundSumm(2.5f, 0), 0);
        Locale locale = Core.getApplication().getDefaultLocale();
        Date now = new Date();
        Date weekAgo = new Date(now.getTime() - 7 * 86400000L);
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(now), Utils.time2Text(now.getTime() / 1000));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, locale).format(weekAgo), Utils.time2Text(weekAgo.getTime() / 1000));
    }

    /** A text with < > & " written into an attribute reads back the same, as the storages' files need. */
    @Test
    public void xmlEscapedTextReadsBack() throws Exception {
        String text = "Park <A> & \"B\"";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><x v=\"" + Utils.textToXml(text) + "\"/>";
        String back = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getAttribute("v");
        assertEquals(text, back);
    }

    /** A stored sound whose MD5 matches the server's is not asked for again. */
    @Test
    public void soundWithTheServersHashIsNotRequested() throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("7.s", 0)) {
            out.write("abc".getBytes(StandardCharsets.US_ASCII));
        }
        SoundStorage.addAndSaveSounds(7);
        SoundStorage.Sound server = new SoundStorage.Sound();
        server.id = 7;
        server.hash = "900150983CD24FB0D6963F7D28E17F72"; // MD5 of "abc"
        ArrayList<SoundStorage.Sound> serverList = new ArrayList<>();
        serverList.add(server);
        SoundStorage.checkSoundsList(serverList);
        assertTrue("nothing to request", serverList.isEmpty());
    }

    /** Route export names (transliteration) and version checks (digits kept from "1W"). */
    @Test
    public void textConversions() {
        assertEquals("Schuka Yulya, Zhukovskogo 3", Utils.translitRusToEng("Щука Юля, Жуковского 3"));
        assertEquals(15, Utils.stringToNumber("v15b"));
        assertEquals(1, Utils.checkVersion("5.1W", "5.0.0"));
    }

    /** Azerbaijani ə/Ə sent as æ/Æ in Cp1254 (OutMessage.writeString) read back as ə/Ə. */
    @Test
    public void azerbaijaniSchwaReadsBack() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "az").commit();
        OutMessage om = new OutMessage(32);
        om.writeString("Əli Həsən", "Cp1254");
        assertEquals("Əli Həsən", Utils.ByteaToString(om.getBuffer(), 0, om.getSize(), "Cp1254"));
    }
}
