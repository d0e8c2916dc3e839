/*
 * Registers the player with the service under the session id the agreement gave: phone number
 * and password fields, OK sends them on a thread of its own and shows the answer from result_id.
 * On success the phone number and password are stored and the main screen follows; Back returns
 * to the main screen. The phone field is PHONENUMBER: MicroEmulator checks a NUMERIC field with
 * Integer.parseInt, which refuses an 11-digit number.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.Util;

public class RegisterForm extends Form implements CommandListener, Runnable {
	private Portal app;
	private String sessionId;
	private TextField phoneField;
	private TextField passwordField;
	private Command okCommand = new Command("确定", Command.OK, 0);
	private Command backCommand = new Command("返回", Command.BACK, 0);

	public RegisterForm(Portal portal, String sessionId) {
		super("注册梦网用户");
		this.app = portal;
		this.sessionId = sessionId;
		phoneField = new TextField("手机号码：", app.getPhone(), 11, TextField.PHONENUMBER);
		passwordField = new TextField("梦网密码：", null, 8, TextField.PASSWORD | TextField.NUMERIC);
		append(phoneField);
		append(passwordField);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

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

	public void run() {
		String phone = phoneField.getString();
		String password = passwordField.getString();
		ResponseParser response = new ResponseParser(app.service.register(sessionId, phone,
				password));
		Util.dismissAlert();
		try {
			int code = response.getInt("result_id");
			if (code == 0) {
				app.setPhone(phone);
				app.setPassword(password);
				Util.showAlertThen("信息", "注册成功！您现在可以开始游戏了。", 1, app.mainScreen);
			} else {
				Util.showError(Portal.errorMessage(code));
			}
		} catch (NodeNotFoundException e) {
			Util.showError("信息解析失败，请重试！");
		}
	}
}
