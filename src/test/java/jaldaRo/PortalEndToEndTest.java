/*
 * The portal screens, end to end: the MIDlet started by harness.Phone, its main menu and
 * the forms it opens (AuthForm, AgreementForm, RegisterForm, RetrievePasswordForm, Order), against
 * the portal stand-in, checking what the user is shown.
 */
package jaldaRo;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import pub.Profile;
import pub.Util;
import room.GLWorld;

public class PortalEndToEndTest {
	/** The screen shown when this class started the MIDlet, null when it was already running. */
	private static Displayable firstScreen;
	private GLWorld w;

	@Before
	public void start() throws Exception {
		// Only the first test to run in the JVM launches the MIDlet, so only then can the opening
		// screen be captured before other tests navigate away. Later tests skip this branch.
		if (Util.midlet == null) {
			Phone.start();
			firstScreen = Phone.current();
		}
		// Phone.start returns the running MIDlet without relaunching once Util.midlet is set.
		w = Phone.start();
	}

	@Test
	public void startShowsTheMainMenu() throws Exception {
		// The first screen is known only if this class did the launch. Otherwise another test may
		// already have moved the display.
		if (firstScreen != null) {
			assertSame(w.portal.mainScreen, firstScreen);
		}
		List m = w.portal.mainScreen;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m.size(); i++) {
			sb.append(m.getString(i)).append(' ');
		}
		// The loop appends a space after every entry, so the expected string ends with one too.
		assertEquals("开始游戏 注册 取回密码 订购 退出 ", sb.toString());
	}

	@Test
	public void trialCountsDownAcrossRestartsThenAuthenticationIsRefused() throws Exception {
		// With 27 used trials the form offers 3, so the limit these assertions assume is 30: 27
		// leaves 3, 28 leaves 2 and 29 leaves 1.
		Util.profile.trialCount = 27;
		Util.profile.save();
		Displayable f = choose(0, AuthForm.class);
		assertEquals("您还可以免费试用3次！", text(f));
		cmd(f, "trialCommand");
		Phone.waitFor(() -> Phone.current() == field(w.rooms, "list"), 5000);
		// A fresh Profile loaded from storage stands for a restart. Reading 28 proves the trial
		// command both counted and saved the trial.
		Profile restarted = new Profile();
		restarted.load();
		assertEquals(28, restarted.trialCount);
		// Later choose calls build AuthForm from Util.profile, so the reloaded profile must
		// replace it.
		Util.profile = restarted;
		assertEquals("您还可以免费试用2次！", text(choose(0, AuthForm.class)));

		// At 30 no trial is left, so the form authenticates at once with the stored phone. This
		// unregistered number gets the register prompt.
		restarted.trialCount = 30;
		restarted.phone = "13900000021";
		restarted.password = "1234";
		Displayable a = choose(0, AuthForm.class);
		// Authentication finishes after the form is shown, so the test waits for the register
		// command instead of reading the text straight away.
		Phone.waitFor(() -> has(a, "registerCommand"), 5000);
		assertEquals("您尚未注册，请先注册梦网用户。", text(a));

		// With no stored phone the form asks for one. Pressing OK with the field empty must raise
		// the warning alert.
		restarted.phone = null;
		Displayable e = choose(0, AuthForm.class);
		Phone.waitFor(() -> has(e, "okCommand"), 5000);
		cmd(e, "okCommand");
		alert("警告：请输入您的手机号码！");
	}

	@Test
	public void agreementThenRegister() throws Exception {
		Util.profile.phone = null;
		Displayable a = choose(1, AgreementForm.class);
		String text = text(a);
		assertTrue(text, text.contains("梦网游戏服务条款\n") && text.contains("四、选择“同意”即表示您接受以上条款。"));
		// Refusing the agreement returns to the main menu. Accepting it opens RegisterForm.
		cmd(a, "refuseCommand");
		Phone.waitFor(() -> Phone.current() == w.portal.mainScreen, 5000);
		cmd(choose(1, AgreementForm.class), "acceptCommand");
		Phone.waitFor(() -> Phone.current() instanceof RegisterForm, 5000);
		Displayable r = Phone.current();
		((TextField) field(r, "phoneField")).setString("13900000031");
		((TextField) field(r, "passwordField")).setString("4321");
		cmd(r, "okCommand");
		// The success alert must lead back to the main menu. The registered number must also
		// become the profile's phone.
		assertSame(w.portal.mainScreen, next(alert("注册成功！")));
		assertEquals("13900000031", Util.profile.phone);
	}

	@Test
	public void retrievePassword() throws Exception {
		// Registers the number directly on the portal service object, so the retrieval below has
		// an account to find.
		w.portal.service.register("s", "13900000041", "1111");
		Util.profile.phone = null;
		Displayable f = choose(2, RetrievePasswordForm.class);
		TextField phone = (TextField) field(f, "phoneField");
		// Clears whatever the form prefilled, so pressing OK checks the empty-number warning.
		phone.setString("");
		cmd(f, "okCommand");
		alert("警告：请输入您的手机号码！");
		phone.setString("13900000041");
		cmd(f, "okCommand");
		assertSame(w.portal.mainScreen, next(alert("您的梦网密码已经通过短信发送到您的手机上")));
		// The profile's phone is updated after the alert appears, so the test polls for it.
		Phone.waitFor(() -> "13900000041".equals(Util.profile.phone), 5000);
		phone.setString("13900000042");
		cmd(f, "okCommand");
		// An unknown number must produce the same text that Portal gives for code -202.
		alert(Portal.errorMessage(-202));
	}

	@Test
	public void orderFromMenuAndAuthFormIsUnpaid() throws Exception {
		w.portal.service.register("s", "13900000051", "2222");
		Util.profile.phone = "13900000051";
		Util.profile.password = "2222";
		Util.profile.trialCount = 30;
		// Entry 3 opens no form, so null is passed and the test waits for the alert instead.
		choose(3, null);
		assertEquals("订购未成功", alert(Portal.errorMessage(-203)).getTitle());
		Displayable f = choose(0, AuthForm.class);
		Phone.waitFor(() -> has(f, "orderCommand"), 5000);
		assertEquals("您尚未订购，请先订购本游戏。", text(f));
		// The order command on AuthForm must end in the same failed-order alert as the menu entry.
		cmd(f, "orderCommand");
		assertEquals("订购未成功", alert(Portal.errorMessage(-203)).getTitle());
	}

	/** From the main menu, chooses entry i; waits for and returns a screen of class c (null: none). */
	private Displayable choose(int i, Class<?> c) throws Exception {
		// Returns to the main menu from wherever the last step left the display, so each choice
		// starts from the same screen.
		w.back();
		Phone.waitFor(() -> Phone.current() == w.portal.mainScreen, 5000);
		w.portal.mainScreen.setSelectedIndex(i, true);
		// Calls the portal's listener directly with SELECT_COMMAND, as if the selected entry had
		// been pressed.
		w.portal.commandAction(List.SELECT_COMMAND, w.portal.mainScreen);
		if (c != null) {
			Phone.waitFor(() -> c.isInstance(Phone.current()), 5000);
		}
		return Phone.current();
	}

	/** The shown alert whose text contains part. */
	static Alert alert(String part) throws Exception {
		try {
			Phone.waitFor(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().contains(part), 5000);
		} catch (AssertionError e) {
			Displayable d = Phone.current();
			fail("no alert \"" + part + "\"; shown: " + (d instanceof Alert ? ((Alert) d).getString() : d));
		}
		return (Alert) Phone.current();
	}

	/** The screen an alert leads to when dismissed. */
	static Displayable next(Alert a) throws Exception {
		Field f = Alert.class.getDeclaredField("nextDisplayable");
		f.setAccessible(true);
		// Reads the field with a null receiver.
		return (Displayable) f.get(null);
	}

	static String text(Displayable form) {
		// Joins only StringItem texts and skips text fields. The cast fails for any screen that is
		// not a Form.
		Form f = (Form) form;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof StringItem) {
				sb.append(((StringItem) f.get(i)).getText());
			}
		}
		return sb.toString();
	}

	static void cmd(Displayable d, String command) throws Exception {
		((CommandListener) d).commandAction((Command) field(d, command), d);
	}

	static boolean has(Displayable d, String command) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		// Vector.contains matches the very Command stored in the named field.
		return ((Vector<?>) m.invoke(d)).contains(field(d, command));
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the runtime class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
