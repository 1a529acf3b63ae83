/*
 * Plays a scripted session against the game under Robolectric: the stepsFile contents replace the
 * steps property, and the text is split on ';' or new lines. Each step drives one shared GameHost
 * in order, and the final screenState is printed.
 */
package jp.ralrerel.zescapeky;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game in Robolectric and plays the steps given with -Dsteps="..." (or a file with
 * -DstepsFile=...), separated by ';' or new lines. -Dscreen takes Robolectric qualifiers for the
 * screen size, density and orientation (portrait by default). README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		String steps = System.getProperty("steps", "");
		String file = System.getProperty("stepsFile");
		if (file != null)
			steps = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		// The qualifiers are set before start() so the activity is created with that screen.
		RuntimeEnvironment.setQualifiers(System.getProperty("screen", "port"));
		GameHost host = new GameHost().start();
		System.out.println("started");
		for (String line : steps.split("[;\n]")) {
			String step = line.trim();
			if (step.isEmpty())
				continue;
			System.out.println("> " + step);
			// "tap 10 20" gives w = {"tap", "10", "20"}; a step missing its numbers throws.
			String[] w = step.split("\\s+");
			switch (w[0]) {
			case "wait":
				host.idle(Long.parseLong(w[1]));
				break;
			case "tap":
				host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				break;
			case "drag":
				host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
				break;
			case "key":
				host.key(Integer.parseInt(w[1]));
				break;
			case "text":
				// substring(4) drops the word "text" and keeps inner spaces, so "text 北の壁 1"
				// enters "北の壁 1".
				host.view.inputField.setText(step.substring(4).trim());
				answer(host, DialogInterface.BUTTON_POSITIVE);
				break;
			case "cancel":
				answer(host, DialogInterface.BUTTON_NEGATIVE);
				break;
			case "shot":
				System.out.println("  wrote " + host.shot("target/play/" + w[1] + ".png"));
				break;
			case "restart":
				// The host is replaced so that later steps act on the restarted game.
				host = host.restart();
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		System.out.println("screenState " + host.field("screenState"));
	}

	private static void answer(GameHost host, int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// The idle lets the game handle the answer before the next step.
		host.idle(300);
	}
}
