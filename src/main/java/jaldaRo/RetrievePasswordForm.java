/*
 * Asks for a phone number and requests a password resend on a background thread. A result_id of 0
 * means success: the form then shows an alert that leads back to the main screen and stores the
 * phone number if it changed. Other codes show a mapped error, and a missing node shows a parse
 * error.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.Util;

public class RetrievePasswordForm extends Form implements CommandListener,
		Runnable {
	private Portal app;
	private ResponseParser response;
	private int resultId;
	private TextField phoneField;
	private Command okCommand;
	private Command backCommand;

	public RetrievePasswordForm(Portal midlet) {
		super("取回梦网密码");
		this.app = midlet;
		buildForm();
	}

	public void buildForm() {
		// Pre-filled with the stored phone number and limited to 11 phone-number characters.
		phoneField = new TextField("请输入您的手机号码：", app.getPhone(), 11,
				TextField.PHONENUMBER);
		okCommand = new Command("确定", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		append(phoneField);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * An empty phone number is rejected before any request. Otherwise the service call runs in
	 * run() on a new thread rather than inside this callback.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			if (phoneField.getString().length() == 0) {
				Util.showError("警告：请输入您的手机号码！");
			} else {
				Util.showAlert("提示", "正在发送信息……", 2);
				new Thread(this).start();
			}
		} else if (c == backCommand) {
			app.host.display.setCurrent(app.mainScreen);
		}
	}

	/**
	 * The progress alert is dismissed before parsing, so each outcome shows its own message. Only
	 * a result_id of 0 returns true.
	 */
	public boolean requestPassword() {
		String parseXml = app.service.retrievePassword(phoneField.getString());
		response = new ResponseParser(parseXml);
		Util.dismissAlert();
		try {
			resultId = response.getInt("result_id");
			if (resultId == 0) {
				return true;
			} else {
				Util.showError(Portal.errorMessage(resultId));
				return false;
			}
		} catch (NodeNotFoundException e) {
			Util.showError("信息解析失败，请重试！");
		}
		return false;
	}

	public void run() {
		if (requestPassword()) {
			Util.showAlertThen("信息", "您的梦网密码已经通过短信发送到您的手机上", 1,
					app.mainScreen);
			// Writes the phone number back only when it differs from the stored one.
			if (!phoneField.getString().equals(app.getPhone())) {
				app.setPhone(phoneField.getString());
			}
		}
	}
}
