/*
 * Fetches the service agreement while it builds, decodes it from base64 and shows it as text, and
 * keeps the returned session id. Accept opens a RegisterForm with that session id, and refuse
 * returns to the main screen.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import pub.Util;

public class AgreementForm extends Form implements CommandListener {
	private Portal app;
	private ResponseParser response;
	private Command acceptCommand;
	private Command refuseCommand;
	private String agreementText;
	private String sessionId;
	protected Displayable previous;

	public AgreementForm(Portal midlet) {
		super("阅读服务条款");
		this.app = midlet;
		buildForm();
	}

	public void buildForm() {
		// Records whichever screen was current before this form was built.
		previous = Util.midlet.display.getCurrent();
		loadAgreement();
		acceptCommand = new Command("同意", Command.OK, 0);
		refuseCommand = new Command("拒绝", Command.EXIT, 0);
		this.addCommand(acceptCommand);
		this.addCommand(refuseCommand);
		this.setCommandListener(this);
	}

	public boolean loadAgreement() {
		String reply = app.service.fetchAgreement();
		response = new ResponseParser(reply);
		try {
			byte[] source = response.getBytes("agreement_info");
			// Every 4 base64 characters give 3 bytes, and the +2 rounds up. For example, a source
			// of 10 bytes gives a 9-byte dest.
			byte[] dest = new byte[((source.length + 2) / 4) * 3];
			ResponseParser.decodeBase64(source, dest);
			// A leading UTF-16 little-endian byte order mark is overwritten with 0x0D 0x00, a
			// carriage return in that byte order, before the bytes are decoded.
			if (dest[0] == (byte) 0xFF && dest[1] == (byte) 0xFE) {
				dest[0] = 0x0D;
				dest[1] = 0x00;
			}
			agreementText = Util.decodeText(dest, 0, dest.length);
			sessionId = response.getString("sessionid");
			append(agreementText);
			Util.dismissAlert();
			return true;
		} catch (NodeNotFoundException e) {
			Util.showError("信息解析失败，请重试！");
			return false;
		}
	}

	public void commandAction(Command c, Displayable s) {
		// Refuse is matched by its EXIT type, not by identity.
		if (c.getCommandType() == Command.EXIT) {
			app.host.display.setCurrent(app.mainScreen);
		} else if (c == acceptCommand) {
			app.registerForm = new RegisterForm(app, sessionId);
			app.host.display.setCurrent(app.registerForm);
		}
	}
}
