/*
 * The operator's portal in front of the game: the main menu (start, register, retrieve password,
 * order, exit), the service client the forms share, the stored phone number and password, and
 * the text of the service's result codes. Register fetches the agreement and Order orders the
 * game, each on a thread of its own while the "sending" alert shows.
 */
package jaldaRo;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import pub.Util;
import room.GLWorld;

public class Portal implements CommandListener, Runnable {
	public static final int REGISTER = 1;
	public static final int ORDER = 2;

	public GLWorld host;
	public List mainScreen;
	public ServiceClient service = new ServiceClient();
	public RegisterForm registerForm;
	/** What the thread started by open does: REGISTER or ORDER. */
	private int task;

	public Portal(GLWorld host) {
		this.host = host;
		mainScreen = new List("梦网游戏", Choice.IMPLICIT);
		mainScreen.append("开始游戏", null);
		mainScreen.append("注册", null);
		mainScreen.append("取回密码", null);
		mainScreen.append("订购", null);
		mainScreen.append("退出", null);
		mainScreen.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		if (c != List.SELECT_COMMAND) {
			return;
		}
		switch (mainScreen.getSelectedIndex()) {
		case 0:
			host.display.setCurrent(new AuthForm(this));
			break;
		case 1:
			open(REGISTER);
			break;
		case 2:
			host.display.setCurrent(new RetrievePasswordForm(this));
			break;
		case 3:
			open(ORDER);
			break;
		case 4:
			host.notifyDestroyed();
			break;
		}
	}

	public void open(int what) {
		task = what;
		Util.showAlert("提示", "正在发送信息……", 2);
		new Thread(this).start();
	}

	public void run() {
		if (task == REGISTER) {
			AgreementForm form = new AgreementForm(this);
			// A form that could not read the agreement is empty and has shown its error.
			if (form.size() > 0) {
				host.display.setCurrent(form);
			}
		} else if (task == ORDER) {
			ResponseParser response = new ResponseParser(service.order(getPhone(), getPassword()));
			Util.dismissAlert();
			try {
				int code = response.getInt("result_id");
				if (code == 0) {
					Util.showAlertThen("信息", "订购成功！", 1, mainScreen);
				} else {
					Util.showError("订购未成功", errorMessage(code));
				}
			} catch (NodeNotFoundException e) {
				Util.showError("信息解析失败，请重试！");
			}
		}
	}

	public String getPhone() {
		return Util.profile.phone;
	}

	/**
	 * Stores the number only when it is an 11-digit mobile number (starting with 1), null
	 * otherwise.
	 */
	public void setPhone(String phone) {
		boolean valid = phone != null && phone.length() == 11 && phone.charAt(0) == '1';
		for (int i = 0; valid && i < 11; i++) {
			valid = Character.isDigit(phone.charAt(i));
		}
		Util.profile.phone = valid ? phone : null;
		Util.profile.save();
	}

	public String getPassword() {
		return Util.profile.password;
	}

	public void setPassword(String password) {
		Util.profile.password = password == null || password.length() == 0 ? null : password;
		Util.profile.save();
	}

	public static String errorMessage(int code) {
		switch (code) {
		case -202:
		case -213:
			return "您尚未注册梦网用户，请先注册。";
		case -203:
			return "您尚未订购本游戏（费用未支付），请先订购。";
		case -6:
			return "网络连接失败，请稍后重试。";
		case -110:
			return "系统忙，请稍后重试。";
		case -115:
			return "服务暂时不可用，请稍后重试。";
		case -212:
			return "服务器处理超时，请稍后重试。";
		default:
			return "未知错误(代号：" + code + ")，请稍后重试。";
		}
	}
}
