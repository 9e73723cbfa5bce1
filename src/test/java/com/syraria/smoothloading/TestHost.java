package com.syraria.smoothloading;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.syraria.smoothloading.example.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;

/** The host started on the test thread, which is its render and client thread. */
public final class TestHost {
	private TestHost() {
	}

	public interface Action {
		void run() throws Exception;
	}

	public static Minecraft start() {
		RenderSystem.initRenderThread();
		return new Minecraft(new Window(1L, 854, 480), HostExample.preparedMouseHandler());
	}

	/** Everything printed or logged while the action runs. */
	public static String output(Action action) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
		try {
			action.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** Runs the step over and over for the given time, as long loading work reaches its checkpoints. */
	public static void busy(long millis, Runnable step) {
		long end = System.nanoTime() + millis * 1_000_000L;
		while (System.nanoTime() < end) step.run();
	}
}
