package room;

import static org.junit.Assert.*;
import org.junit.Test;
import harness.Phone;

public class StartTest {
	@Test
	public void startShowsMainMenu() throws Exception {
		GLWorld w = Phone.start();
		assertSame(w.portal.mainScreen, Phone.current());
	}
}
