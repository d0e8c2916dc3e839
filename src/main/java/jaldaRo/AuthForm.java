/*
 * Checks the player's phone number and password with the service before a game starts. Until
 * trialCount passes 29, the form offers Trial and Back, and Trial starts the game with accessMode
 * 0. Beyond that, authentication starts at once on a new thread using the stored credentials. run
 * copies the fields into app, calls authenticate, clears the form and rebuilds it from resultCode:
 * a success code starts the game, known codes offer register or order, and transient or parse
 * failures show the input fields again with OK and Register. The Back command is always present
 * after a run.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import pub.Config;
import pub.Util;

public class AuthForm extends Form implements CommandListener, Runnable {
	private Portal app;
	private ResponseParser response;
	private String sessionId;
	private String keyId;
	/**
	 * Stays -1 until a response is parsed, and a null phone number leaves it unchanged.
	 */
	private int resultCode = -1;
	private StringItem messageItem = new StringItem("", "");
	private TextField phoneField;
	private TextField passwordField;
	private Command okCommand = new Command("确定", Command.OK, 0);
	private Command backCommand = new Command("返回", Command.BACK, 0);
	/**
	 * Register, order and trial are all OK-type commands, so commandAction tells them apart by
	 * identity.
	 */
	private Command registerCommand = new Command("注册", Command.OK, 0);
	private Command orderCommand = new Command("订购", Command.OK, 0);
	private Command trialCommand = new Command("试用", Command.OK, 0);
	protected Displayable previous;

	public AuthForm(Portal midlet) {
		super("业务鉴权");
		this.app = midlet;
		buildForm();
	}

	public void buildForm() {
		previous = Util.midlet.display.getCurrent();
		phoneField = new TextField("手机号码：", app.getPhone(), 11, TextField.PHONENUMBER);
		passwordField = new TextField("梦网密码：", app.getPassword(), 8, TextField.PASSWORD
				| TextField.NUMERIC);

		// 30 trials are allowed. The remaining count is 30 - trialCount, so trialCount 0 shows 30
		// and 29 shows 1.
		if (Util.profile.trialCount > 29) {
			new Thread(this).start();
		} else {
			int times = 1 + 29
					- Util.profile.trialCount;
			messageItem.setText("您还可以免费试用" + times + "次！");
			append(messageItem);
			addCommand(backCommand);
			addCommand(trialCommand);
		}
		setCommandListener(this);
	}

	/**
	 * Returns true whenever result_id, sessionid and keyid are all present, even when result_id is
	 * an error; run then decides by resultCode. The session and key ids are stored globally in
	 * Config.
	 */
	public boolean authenticate() {
		String phone = app.getPhone();
		String passwd = app.getPassword();
		if (phone == null) {
			return false;
		}
		response = new ResponseParser(app.service.authenticate(phone, passwd));
		Util.dismissAlert();
		try {
			resultCode = response.getInt("result_id");
			sessionId = response.getString("sessionid");
			keyId = response.getString("keyid");
			Config.sessionId = sessionId;
			Config.keyId = keyId;
			return true;
		} catch (NodeNotFoundException e) {
			Util.showError("信息解析失败，请重试！");
			System.out.println("NodeNotFound");
			return false;
		}

	}

	public void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			if (phoneField.getString().length() == 0) {
				Util.showError("警告：请输入您的手机号码！");
			} else {
				Util.showAlert("提示", "正在发送信息……", 2);
				new Thread(this).start();
			}
		} else if (c == registerCommand) {
			app.open(Portal.REGISTER);
		} else if (c == orderCommand) {
			app.open(Portal.ORDER);
		} else if (c == backCommand) {
			app.host.display.setCurrent(app.mainScreen);
		} else if (c == trialCommand) {
			Config.accessMode = 0;
			app.host.startGame();
		}
	}

	/**
	 * The fields are stored into app first because authenticate reads the phone number and
	 * password from app, not from the fields.
	 */
	public void run() {
		app.setPhone(phoneField.getString());
		app.setPassword(passwordField.getString());
		append("正在进行用户验证……");
		boolean ok = authenticate();
		// Removes every item, working back from the last index.
		for (int i = this.size() - 1; i >= 0; --i) {
			this.delete(i);
		}
		// Clears the commands this run may add again, so each result shows only its own choices.
		removeCommand(okCommand);
		removeCommand(registerCommand);
		removeCommand(orderCommand);
		if (!isTransientError() && ok) {
			if (resultCode == -202 || resultCode == -213) {
				append("您尚未注册，请先注册梦网用户。");
				addCommand(registerCommand);
			} else if (resultCode == -203) {
				append("您尚未订购，请先订购本游戏。");
				addCommand(orderCommand);
			} else if (resultCode == 0) {
				System.out.println("success");
				app.host.startGame();
				return;
			} else {
				append("用户验证出现未知错误(代号：" + resultCode + ")，请稍后重试！");
			}
		} else {
			if (app.getPhone() == null) {
				messageItem.setText("你的手机号码输入有误，请确认下面的手机号码和梦网密码是否正确。\n"
						+ "如果您尚未注册，请先注册梦网用户。");
			} else {
				messageItem.setText("用户身份验证失败。" + "\n错误信息："
						+ Portal.errorMessage(resultCode) + "\n" + "请确认下面的手机号码和梦网密码是否正确：");
			}
			append(messageItem);
			append(phoneField);
			append(passwordField);
			phoneField.setString(app.getPhone() == null ? "" : app.getPhone());
			addCommand(okCommand);
			addCommand(registerCommand);
		}
		addCommand(backCommand);
		app.host.display.setCurrent(this);
	}

	/**
	 * These four codes are treated as passing failures, and the form asks for input again instead
	 * of interpreting the code.
	 */
	public boolean isTransientError() {
		System.out.println(resultCode);
		return resultCode == -110 || resultCode == -6 || resultCode == -115
				|| resultCode == -212;
	}
}
