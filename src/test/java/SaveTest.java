import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest extends Phone
{
	@Test
	public void optionsToggleMusicAndSoundAndTheSavedSoundSurvivesANewStart() {
		ResourceLoader.setMusicOff(false);
		Game.sound = 1;
		open(10);
		key(RIGHT);
		assertTrue(ResourceLoader.isMusicOff());
		// Turning music on again asks for the screen's track anew.
		key(LEFT);
		assertFalse(ResourceLoader.isMusicOff());
		assertEquals(0, Game.pendingTrack);
		key(DOWN);
		key(RIGHT);
		assertEquals(0, Game.sound);
		key(SOFT_RIGHT);
		frames(1);
		assertEquals(3, MidletContext.screenId);
		// A new start reads the header back, as startApp does.
		Game.freeSave();
		Game.initSave();
		assertEquals(1, Game.sound);
		assertTrue(Game.readSave());
		assertEquals(0, Game.sound);
	}

	@Test
	public void musicQuestionNoTurnsMusicOff() {
		ResourceLoader.setMusicOff(false);
		open(9);
		key(DOWN);
		key(FIRE);
		frames(1);
		assertEquals(2, MidletContext.screenId);
		assertTrue(ResourceLoader.isMusicOff());
		ResourceLoader.setMusicOff(false);
	}

	@Test
	public void playWithoutRecordStartsNewGameAndWithOneOffersContinue() {
		Game.saveData[0] = 0;
		Game.saveAll();
		open(3);
		key(FIRE);
		frames(1);
		assertEquals(8, MidletContext.screenId);
		// That wrote a fresh record, so Play now offers Continue, which reads it back.
		Game.saveData[1] = 7;
		open(3);
		key(FIRE);
		frames(1);
		assertEquals(5, MidletContext.screenId);
		assertEquals(0, Game.saveData[1]);
		Game.saveData[1] = 7;
		key(FIRE);
		assertEquals(0, Game.saveData[1]);
		// New game writes a fresh record over a used one.
		Game.saveData[1] = 3;
		Game.saveAll();
		open(5);
		key(DOWN);
		key(FIRE);
		Game.copySave(Game.saveSlot, 0);
		assertEquals(0, Game.saveData[1]);
	}

	@Test
	public void recordWhoseBytesNoLongerMatchItsChecksumCountsAsNone() throws Exception {
		Game.resetSave();
		Game.saveAll();
		RecordStore store = RecordStore.openRecordStore("save", true);
		byte[] record = store.getRecord(1);
		record[9]++;
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
		Game.loadRecord();
		assertFalse(Game.readSave());
		open(3);
		key(FIRE);
		frames(1);
		assertEquals(8, MidletContext.screenId);
	}

	// Hidden, the game stops its track; shown again, it asks for the track the menu last started.
	@Test
	public void trackStopsWhenHiddenAndStartsAgainWhenShownInTheGame() {
		enterGame(7, 1);
		playUntil(7);
		assertEquals(4, Screen.resumeTrack);
		MidletContext.screen.hideNotify();
		assertEquals(-1, Game.pendingTrack);
		MidletContext.screen.showNotify();
		frames(1);
		assertEquals(0, MidletContext.flags & 65536);
		assertEquals(4, Game.pendingTrack);
	}

	@Test
	public void trigonometryUses256StepsATurnWithDownAt64() {
		assertEquals(256, ResourceLoader.cos(256, 0));
		assertEquals(256, ResourceLoader.sin(256, 64));
		assertEquals(-256, ResourceLoader.cos(256, 128));
		assertEquals(64, ResourceLoader.atan2(0, 10));
		assertEquals(128, ResourceLoader.atan2(-10, 0));
		assertEquals(224, ResourceLoader.atan2(10, -10));
	}
}
