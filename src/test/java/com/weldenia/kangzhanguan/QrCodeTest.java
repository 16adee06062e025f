/*
 * Tests the QR scanner activity by feeding it synthetic camera preview frames carrying generated
 * QR codes, and tests the typed-code box, against the local test server. frame draws a code into
 * the framing rect that CameraManager reports, so the decoder finds it where it looks. After each
 * scan the test answers the dialogs that follow through JobSupport, such as the jump confirmation
 * and the download prompt. opensGroup then checks that the group's detail screen was started with
 * the right model, a folder on disk and a fetch of the group's part. Between scans the main looper
 * is advanced five seconds so the scanner accepts the next frame.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.acceptDownload;
import static com.weldenia.kangzhanguan.JobSupport.answerDialog;
import static com.weldenia.kangzhanguan.JobSupport.dialog;
import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.zxing.camera.CameraManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** QR scan and QR input. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();
	/**
	 * One controller per test; close tears it down so the camera is released before the next test
	 * runs.
	 */
	private final ActivityController<QrCodeActivity> controller = Robolectric.buildActivity(QrCodeActivity.class);
	/**
	 * Filled by the create listener with the last MediaPlayer made, so a test can check that the
	 * beep is playing.
	 */
	private final MediaPlayer[] beep = new MediaPlayer[1];
	private QrCodeActivity screen;

	@Before
	public void open() {
		// Gives every media source a 200 ms duration, so the shadow player can prepare and play
		// the beep.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep[0] = player);
		screen = controller.setup().get();
	}

	/** Closes the camera, which the CameraManager singleton would keep for the next test. */
	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/** An NV21 preview frame of the camera's default 640 x 480 with the code in the framing rect. */
	private static byte[] frame(String code) throws Exception {
		// NV21 stores 640 * 480 luma bytes followed by half as many chroma bytes, 460800 bytes in
		// all; luma is filled with grey and chroma with 128, the neutral value.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, 0, 640 * 480, (byte) 200);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		Rect r = CameraManager.get().getFramingRectInPreview(640, 480);
		// The code is drawn square, with its side equal to the shorter edge of the framing rect,
		// from the rect's top-left corner.
		int side = Math.min(r.width(), r.height());
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Dark modules get luma 20 and light ones, including the quiet zone QRCodeWriter
				// adds, get 235.
				frame[(r.top + y) * 640 + r.left + x] = (byte) (qr.get(x, y) ? 20 : 235);
			}
		}
		return frame;
	}

	/** Takes the item list and the audio out of a group's package on the server. */
	static void stripGroup(JobSupport.Server server, String part, String id) throws Exception {
		// Each group's JSON sits under parts/<part>/<id>.json in the server's data folder;
		// removing list and audio from data leaves a group with no items and no audio.
		File f = new File(server.get().dataDir(), "parts/" + part + "/" + id + ".json");
		JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), "UTF-8"))
				.getAsJsonObject();
		json.getAsJsonObject("data").remove("list");
		json.getAsJsonObject("data").remove("audio");
		Files.write(f.toPath(), json.toString().getBytes("UTF-8"));
	}

	private ExhibitionsModel opensGroup(String name, String part) throws Exception {
		return opensGroup(name, part, true);
	}

	private ExhibitionsModel opensGroup(String name, String part, boolean download) throws Exception {
		// Confirms the jump dialog whose text ends with the group name.
		answerDialog("是否跳转到展览组：  " + name, DialogInterface.BUTTON_POSITIVE);
		if (download) {
			// Pass false when the group's part is already on the device, where no download prompt
			// appears.
			acceptDownload();
		}
		Intent detail = nextStarted(ExhibitionsListDetailActivity.class);
		ExhibitionsModel model = (ExhibitionsModel) detail.getSerializableExtra("model");
		assertEquals(name, model.getName());
		assertTrue(new File(detail.getStringExtra("path")).isDirectory());
		assertTrue(server.get().requests().contains("GET /exhibition/part?id=" + part + "&timestamp=0"));
		return model;
	}

	private Camera openCamera() {
		// Once the preview surface exists the activity opens the camera; the test reads it from
		// CameraManager's private field to drive its preview callback.
		JobSupport.surface((SurfaceView) screen.findViewById(R.id.preview_view), true);
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** The detail screen covers the scanner and the user comes back to it. */
	private Camera comeBack() {
		// The camera is read again after resume rather than reused, since the activity may hold a
		// new instance.
		controller.pause().resume();
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	@Test
	public void scannedCodeOpensItsGroupAfterAnUnknownOne() throws Exception {
		Camera camera = openCamera();

		// Code 999 matches no group: there must be a not-found toast, a playing beep, a 200 ms
		// vibration and no dialog.
		shadowOf(camera).invokePreviewCallback(frame("999"));
		waitForToast("未找到相关数据");
		assertTrue(beep[0].isPlaying());
		assertEquals(200, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds());
		assertNull(dialog());

		// Five seconds of main-looper time lets the scanner restart before it takes the next
		// frame.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		shadowOf(camera).invokePreviewCallback(frame("301"));
		opensGroup("敌后战场", "3");
	}

	@Test
	public void scanRestartsAfterEachFailureAndOpensEachGroupAfresh() throws Exception {
		// Group 202 is stripped and part 4 is deleted from the server before any scan.
		stripGroup(server, "2", "202");
		File part = new File(server.get().dataDir(), "parts/4");
		for (File f : part.listFiles()) {
			f.delete();
		}
		part.delete();
		Camera camera = openCamera();
		// Part 4 no longer exists on the server, so after the jump is confirmed the app reports
		// that there is no data.
		shadowOf(camera).invokePreviewCallback(frame("401"));
		answerDialog("日军暴行", DialogInterface.BUTTON_POSITIVE);
		waitForToast("暂时没有数据");

		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		shadowOf(camera).invokePreviewCallback(frame("201"));
		answerDialog("国共合作", DialogInterface.BUTTON_POSITIVE);
		// Declining the download opens nothing; the same code scanned again then downloads and
		// opens with two items.
		answerDialog("是否下载", DialogInterface.BUTTON_NEGATIVE);

		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		shadowOf(camera).invokePreviewCallback(frame("201"));
		assertEquals(2, opensGroup("国共合作", "2").getModel().size());

		// 202 belongs to part 2, which was just downloaded, so no prompt appears; the stripped
		// package gives an empty item list and null audio.
		shadowOf(comeBack()).invokePreviewCallback(frame("202"));
		ExhibitionsModel bare = opensGroup("全民抗战", "2", false);
		assertTrue(bare.getModel().isEmpty());
		assertNull(bare.getAudio());

		// With the server down, 101 fails with the network error string; the 999 frame after it
		// still gets the not-found toast, so scanning resumes after the error.
		server.get().stop();
		camera = comeBack();
		shadowOf(camera).invokePreviewCallback(frame("101"));
		answerDialog("九一八事变", DialogInterface.BUTTON_POSITIVE);
		waitForToast(screen.getString(R.string.error_net));
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		shadowOf(camera).invokePreviewCallback(frame("999"));
		waitForToast("未找到相关数据");
	}

	@Test
	public void typedCodeOpensItsGroupAndBlankIsIgnored() throws Exception {
		// Opens the input box; idling runs the posted UI work before the edit field is used.
		screen.findViewById(R.id.input).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditText edit = (EditText) screen.findViewById(R.id.edit);
		// Input of spaces only must show no dialog and send no request to the server.
		edit.setText("   ");
		screen.findViewById(R.id.search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog());
		assertTrue(server.get().requests().isEmpty());

		edit.setText("101");
		screen.findViewById(R.id.search).performClick();
		assertEquals(2, opensGroup("九一八事变", "1").getModel().size());

		// Stripped only after 101 has opened, so typing 202 downloads part 2 and opens it with no
		// items.
		stripGroup(server, "2", "202");
		edit.setText("202");
		screen.findViewById(R.id.search).performClick();
		assertTrue(opensGroup("全民抗战", "2").getModel().isEmpty());
	}
}
