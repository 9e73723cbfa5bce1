/*
 * The README example: plays the host's part (the game and Forge, on the stand-ins in stubs/) and
 * calls the project's classes in the order the loader and the mixin hooks would, printing what each
 * step computed. Mixins are not woven here, so each hook's call is made where its mixin would make
 * it; HostMinecraft and preparedMouseHandler() at the bottom are host classes as the mixins leave them.
 */
package com.syraria.smoothloading.example;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.syraria.smoothloading.Diagnostics;
import com.syraria.smoothloading.FontSelectionCache;
import com.syraria.smoothloading.FramePacer;
import com.syraria.smoothloading.LoadingPresentation;
import com.syraria.smoothloading.LoadingTaskScheduler;
import com.syraria.smoothloading.SmoothLoading;
import com.syraria.smoothloading.TaskBudget;
import com.syraria.smoothloading.WorldLoadingPresentation;
import com.syraria.smoothloading.compat.OptionalCompatibilityPlugin;
import com.syraria.smoothloading.loading.JeiAnvilSimulation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;
import com.syraria.smoothloading.loading.LoadingIo;
import com.syraria.smoothloading.loading.LoadingScreens;
import com.syraria.smoothloading.loading.WglIndicatorSurface;
import com.syraria.smoothloading.mixin.worldcreation.PreparationMouseQueueMixin;
import com.syraria.smoothloading.worldcreation.PreparationInputBridge;
import com.syraria.smoothloading.worldcreation.WorldCreationLoading;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Runs as two processes. With no arguments it creates a settings file in a new temporary
 * directory, edits it, and starts a second JVM on the same file, waiting for it to finish. It then
 * goes through sections 2 to 6 itself. The second process runs only section 1 and secondRun.
 */
public final class HostExample {
	/**
	 * Holds the class defined by preparedMouseHandler(). Later calls make new instances of it
	 * rather than defining the same class name again, which the class loader would refuse.
	 */
	private static Class<?> preparedMouseHandler;

	private HostExample() {
	}

	public static void main(String[] args) throws Exception {
		// The launcher's log goes to standard output, so log lines and printed results keep their order.
		System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
		HostMixinService.install();
		// Any argument at all selects the second run; runAgain passes "second".
		boolean secondRun = args.length > 0;
		// Only the first run picks the file location. The second receives the same path through
		// -Dsmoothloading.configFile, so both runs read one file.
		if (!secondRun) System.setProperty("smoothloading.configFile",
			Files.createTempDirectory("smoothloading").resolve("smoothloading-client.properties").toString());
		Path config = Path.of(System.getProperty("smoothloading.configFile"));
		RenderSystem.initRenderThread();
		HostMinecraft minecraft = new HostMinecraft();

		section(secondRun ? "1. Start, second run (edited settings file)" : "1. Start: the loader constructs the mod");
		// In the first run the directory is new, so constructing the mod writes the template file
		// printed next.
		new SmoothLoading();
		if (secondRun) {
			secondRun(minecraft);
			return;
		}
		System.out.println("settings file created from the template: " + Files.readAllLines(config).stream()
			.filter(line -> !line.startsWith("#")).toList());
		// This edit comes after this process constructed the mod, so only the second process reads
		// it. This one keeps the template values, which is why section 2 reports
		// showLoadingIndicator=false and section 3d runs with the preparation screen on. yes is
		// neither true nor false.
		Files.writeString(config, "showLoadingIndicator=true\noffThreadLoadingIndicator=yes\nshowWorldPreparationScreen=false\n");
		System.out.println("edited to " + Files.readAllLines(config) + "; the loader starts the game again:");
		// Blocks until the second process ends. A non-zero exit throws, which stops this run.
		runAgain(config);

		section("2. Startup frames while the loading overlay shows");
		// The overlay is set before runTick so the recorded frame context names LoadingOverlay.
		// The presenter below counts as active only while the overlay shows.
		minecraft.gui.setOverlay(new LoadingOverlay());
		minecraft.runTick();
		List<Long> presented = new ArrayList<>();
		try (AutoCloseable presenter = LoadingPresentation.register(() -> presented.add(System.nanoTime()),
			() -> minecraft.getOverlay() instanceof LoadingOverlay)) {
			// Calls startupCheckpoint repeatedly for 120 ms. Each presented frame adds a
			// timestamp, and the gaps between them are printed next to the pacer interval.
			busy(120, LoadingCheckpoints::startupCheckpoint);
		}
		LoadingScreens.beforeDisplay();
		LoadingScreens.afterDisplay();
		System.out.println("startup checkpoints for 120 ms presented " + presented.size() + " frames, gaps_ms="
			+ gaps(presented) + " (pacer interval " + FramePacer.DEFAULT_INTERVAL_NANOS / 1e6 + " ms)");
		System.out.println("showLoadingIndicator=false: no frame captured, worldFrameReady=" + LoadingScreens.worldFrameReady());
		// Creating the surface can fail here. A RuntimeException, or a LinkageError such as
		// UnsatisfiedLinkError, is printed and the example goes on.
		try {
			WglIndicatorSurface.create();
		} catch (RuntimeException | LinkageError stopped) {
			System.out.println("off-thread indicator surface not created: " + stopped);
		}

		section("3a. Startup scheduling");
		// Prints a line for each task it runs itself, so the output shows which tasks went
		// straight to this executor.
		Executor background = task -> {
			System.out.println("  ran directly on the reload's executor");
			task.run();
		};
		Executor startup = LoadingTaskScheduler.wrapStartupExecutor(minecraft, background, minecraft::isGameLoadFinished);
		for (int i = 0; i < 5; i++) startup.execute(() -> busy(3, () -> { }));
		// String concatenation runs left to right, so the first number is from the first drain.
		// Each drain returns how many tasks ran within FRAME_TASK_BUDGET_NANOS, or -1 when no
		// startup overlay is seen.
		System.out.println("5 tasks of 3 ms given while the overlay shows; the first frame runs "
			+ minecraft.drainTasks() + ", the next " + minecraft.drainTasks());
		// Clears both inputs the wrapper was given: the overlay reached through minecraft, and the
		// flag behind isGameLoadFinished.
		minecraft.gui.setOverlay(null);
		minecraft.gameLoadFinished = true;
		startup.execute(() -> System.out.println("  overlay gone: task ran at once"));

		section("3b. World checkpoints inside a loaded world");
		// Printed before a level is set, to show the scope enterWorldTick gives without a world.
		System.out.println("no level loaded: tick scope=" + LoadingCheckpoints.enterWorldTick());
		minecraft.level = new ClientLevel();
		minecraft.runTick();
		List<Long> worldFrames = new ArrayList<>();
		int[] released = new int[1];
		try (AutoCloseable renderer = WorldLoadingPresentation.register(() -> worldFrames.add(System.nanoTime()),
			() -> true, () -> released[0]++)) {
			// The JEI scope is nested in the TICK scope. released is printed after each one
			// closes, to show which closing ran the release callback.
			try (var tick = LoadingCheckpoints.enterWorldTick()) {
				try (var jei = LoadingCheckpoints.enterJei()) {
					busy(100, LoadingCheckpoints::worldCheckpoint);
				}
				System.out.println("inner JEI scope closed: released=" + released[0]);
			}
			System.out.println("outer TICK scope closed: released=" + released[0] + ", frames=" + worldFrames.size()
				+ ", gaps_ms=" + gaps(worldFrames));
		}
		// Cleared so the later sections run with no level.
		minecraft.level = null;

		section("3c. Font selection cache over one font reload");
		// In FontSelectionCacheTest, an advance of 5.5 for 'A' lands under width 6 in the widths
		// table.
		BitmapProvider latin = new BitmapProvider(glyphs(new int[] { 'A', 'B', 'i' }, new float[] { 5.5f, 6f, 2f }));
		BitmapProvider accents = new BitmapProvider(glyphs(new int[] { 'A', 0xFC }, new float[] { 7f, 6f }));
		// The accents filter rejects option sets that contain UNIFORM. selectLinear below passes
		// an empty set, so both filters pass.
		List<GlyphProvider.Conditional> providers = List.of(new GlyphProvider.Conditional(latin, options -> true),
			new GlyphProvider.Conditional(accents, options -> !options.contains(FontOption.UNIFORM)));
		// One scope covers both font sets, the way MixinFontReloadScope wraps FontManager.apply,
		// so the second identical selection can be served from the first. end sits in the finally
		// so the scope closes even if a selection throws.
		Object reload = FontSelectionCache.begin();
		try {
			for (String fontSet : new String[] { "default", "alt" }) {
				Int2ObjectMap<IntList> widths = new Int2ObjectOpenHashMap<>();
				List<GlyphProvider> active = FontSelectionCache.selectLinear(providers, Set.of(), widths);
				System.out.println("font set " + fontSet + ": active providers=" + active.size() + ", widths=" + widths);
			}
			// FontSelectionCacheTest expects null for this case and counts the lookup as an
			// avoided unsupported call.
			System.out.println("'z' unsupported by the latin provider: glyph=" + FontSelectionCache.glyphForSelection(latin, 'z'));
		} finally {
			FontSelectionCache.end(reload);
		}

		section("3d. World preparation (showWorldPreparationScreen=true)");
		// Uses the template's showWorldPreparationScreen=true; secondRun repeats it with the
		// edited value false.
		createWorld(minecraft);

		section("4. Network wait");
		int[] checkpoints = new int[1];
		// The task sleeps 100 ms. The second lambda counts the checkpoints await makes while it
		// waits.
		String result = LoadingIo.await(() -> {
			Thread.sleep(100);
			return "update info";
		}, () -> checkpoints[0]++);
		System.out.println("slow request returned '" + result + "' after " + checkpoints[0] + " checkpoints");
		try {
			LoadingIo.await(() -> {
				throw new IOException("server unreachable");
			}, () -> { });
		} catch (IOException failed) {
			System.out.println("failing request rethrew: " + failed);
		}

		section("5. JEI anvil simulation");
		net.minecraft.world.inventory.AnvilMenu fake = new net.minecraft.world.inventory.AnvilMenu();
		// The menu is identified and entered, and the value enter returns is given back to leave.
		// privateSimulation is printed inside that pair, after leave, and for a fresh menu that
		// was never identified.
		JeiAnvilSimulation.identify(fake);
		var previous = JeiAnvilSimulation.enter(fake);
		boolean simulated = JeiAnvilSimulation.privateSimulation(fake);
		if (simulated) JeiAnvilSimulation.skipped();
		JeiAnvilSimulation.leave(previous);
		System.out.println("JEI's menu private while entered=" + simulated + ", after leave="
			+ JeiAnvilSimulation.privateSimulation(fake) + ", a player's anvil private="
			+ JeiAnvilSimulation.privateSimulation(new net.minecraft.world.inventory.AnvilMenu())
			+ ", broadcasts avoided=" + JeiAnvilSimulation.avoided());

		section("6. Compatibility plugin decisions");
		OptionalCompatibilityPlugin plugin = new OptionalCompatibilityPlugin();
		// HostMixinService.getClassNode finds both nested classes on the class path. It throws
		// ClassNotFoundException for other.mod.Missing, which is neither offered nor on the class
		// path.
		String skinMixin = "com.syraria.smoothloading.mixin.loading.MixinLoadingSkinFrames";
		System.out.println("MixinLoadingSkinFrames on a static wrapBox: "
			+ plugin.shouldApplyMixin(SkinHelper.class.getName(), skinMixin) + ", on an instance wrapBox: "
			+ plugin.shouldApplyMixin(InstanceSkinHelper.class.getName(), skinMixin) + ", on a missing class: "
			+ plugin.shouldApplyMixin("other.mod.Missing", skinMixin));
	}

	/** The second start, with the edited settings file: the GL path stops, the vanilla screen stays. */
	private static void secondRun(HostMinecraft minecraft) {
		// The same frame as in section 2, but this process built the mod from the edited file.
		minecraft.gui.setOverlay(new LoadingOverlay());
		minecraft.runTick();
		LoadingScreens.beforeDisplay();
		LoadingScreens.afterDisplay();
		System.out.println("frame capture stopped cleanly, worldFrameReady=" + LoadingScreens.worldFrameReady());
		minecraft.gui.setOverlay(null);
		createWorld(minecraft);
	}

	/** The host's world creation from CreateWorldScreen, with the preparation hooks' calls. */
	private static void createWorld(HostMinecraft minecraft) {
		// begin reports whether it opened a session, and finish is called only then, as
		// CreateWorldPreparationMixin does.
		boolean started = WorldCreationLoading.begin(minecraft);
		try {
			// Applies preparingScreen by hand, the call PreparationScreenMixin makes at the head
			// of setScreen.
			minecraft.gui.setScreen(WorldCreationLoading.preparingScreen(
				new GenericMessageScreen(Component.literal("Preparing world"))));
			System.out.println("screen=" + minecraft.gui.screen().getClass().getSimpleName() + " title='"
				+ minecraft.gui.screen().getTitle().getString() + "' blocksInput=" + WorldCreationLoading.blocksInput());
			// Motion and scroll gathered during preparation. They are printed after finish to show
			// what ending the session left of them.
			minecraft.mouseHandler.accumulatedDX = 14.0;
			minecraft.mouseHandler.accumulatedScrollY = 2.0;
		} finally {
			if (started) WorldCreationLoading.finish();
		}
		System.out.println("after creation: blocksInput=" + WorldCreationLoading.blocksInput() + " mouse dx="
			+ minecraft.mouseHandler.accumulatedDX + " scrollY=" + minecraft.mouseHandler.accumulatedScrollY);
	}

	private static void runAgain(Path config) throws Exception {
		// Uses the running JVM's executable, falling back to java on the path only when the
		// process info has none.
		String java = ProcessHandle.current().info().command().orElse("java");
		// The child gets the same class path and settings file, and the diagnostics flag as a
		// boolean (false when unset). The extra argument makes it take the second-run branch.
		// inheritIO sends its output to this console.
		int exit = new ProcessBuilder(java, "--enable-native-access=ALL-UNNAMED", "-Dsmoothloading.diagnostics=" + Boolean.getBoolean("smoothloading.diagnostics"),
			"-Dsmoothloading.configFile=" + config, "-cp", System.getProperty("java.class.path"),
			HostExample.class.getName(), "second").inheritIO().start().waitFor();
		if (exit != 0) throw new IllegalStateException("second run failed: " + exit);
	}

	/**
	 * Pairs codepoints and advances by index, so advances must be at least as long as codepoints.
	 * Each glyph reports its advance whatever the bold flag is.
	 */
	private static Int2ObjectMap<UnbakedGlyph> glyphs(int[] codepoints, float[] advances) {
		Int2ObjectMap<UnbakedGlyph> glyphs = new Int2ObjectOpenHashMap<>();
		for (int i = 0; i < codepoints.length; i++) {
			// Copied to a local because the lambda may only capture an effectively final value,
			// not the loop index.
			float advance = advances[i];
			GlyphInfo info = bold -> advance;
			glyphs.put(codepoints[i], () -> info);
		}
		return glyphs;
	}

	/**
	 * Calls step repeatedly until millis have passed on System.nanoTime. With 0 the deadline has
	 * already passed, so step never runs.
	 */
	private static void busy(long millis, Runnable step) {
		long end = System.nanoTime() + millis * 1_000_000L;
		while (System.nanoTime() < end) step.run();
	}

	/**
	 * Returns the milliseconds between consecutive timestamps, with one decimal. For example,
	 * 1_000_000 and 17_600_000 ns give 16.6. Fewer than two timestamps give an empty list.
	 */
	private static List<String> gaps(List<Long> times) {
		List<String> gaps = new ArrayList<>();
		for (int i = 1; i < times.size(); i++) gaps.add(String.format("%.1f", (times.get(i) - times.get(i - 1)) / 1e6));
		return gaps;
	}

	private static void section(String title) {
		System.out.println();
		System.out.println("== " + title);
	}

	/** Another mod's class with the shape MixinLoadingSkinFrames expects. */
	static final class SkinHelper {
		static Object wrapBox() {
			return null;
		}
	}

	/** The same method with the wrong shape. */
	static final class InstanceSkinHelper {
		Object wrapBox() {
			return null;
		}
	}

	/**
	 * The host's Minecraft with the probe and loading mixins' calls at the head of runTick, around
	 * client tasks and in place of the per-frame task drain.
	 */
	static final class HostMinecraft extends Minecraft {
		/**
		 * Each instance gets a handler from preparedMouseHandler, so its handler implements
		 * PreparationInputBridge.
		 */
		HostMinecraft() {
			super(new Window(1L, 854, 480), preparedMouseHandler());
		}

		void runTick() {
			Diagnostics.frameContext(screen, getOverlay(), level != null);
			LoadingScreens.frameStart();
		}

		/**
		 * During the startup overlay it runs tasks until the frame budget is spent and returns the
		 * count. Otherwise it returns -1 without running anything, where the real hook calls
		 * runAllTasks.
		 */
		int drainTasks() {
			return LoadingTaskScheduler.isStartupOverlay(this, isGameLoadFinished())
				? TaskBudget.drain(this::pollTask, System::nanoTime, LoadingTaskScheduler.FRAME_TASK_BUDGET_NANOS) : -1;
		}

		@Override
		protected void doRunTask(Runnable task) {
			long start = Diagnostics.taskTimerStart();
			super.doRunTask(task);
			Diagnostics.taskTimerEnd(task, start);
		}
	}

	/**
	 * The host's MouseHandler with PreparationMouseQueueMixin's bridge method woven in, as the mixin
	 * system would: the method is copied from the mixin class, its shadow fields pointed at the
	 * handler's own.
	 */
	public static synchronized MouseHandler preparedMouseHandler() {
		try {
			// The method is synchronized, so two first calls cannot both define the class.
			if (preparedMouseHandler != null) return (MouseHandler) preparedMouseHandler.getConstructor().newInstance();
			String handler = Type.getInternalName(MouseHandler.class);
			String mixin = Type.getInternalName(PreparationMouseQueueMixin.class);
			String woven = Type.getInternalName(HostExample.class) + "$PreparedMouseHandler";
			// COMPUTE_MAXS recomputes the stack and local sizes, so the zeros given to visitMaxs
			// are not used.
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			// Java 21 format, extending MouseHandler and implementing PreparationInputBridge.
			writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, woven, null, handler,
				new String[] { Type.getInternalName(PreparationInputBridge.class) });
			MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
			constructor.visitVarInsn(Opcodes.ALOAD, 0);
			constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, handler, "<init>", "()V", false);
			constructor.visitInsn(Opcodes.RETURN);
			constructor.visitMaxs(0, 0);
			// Reads the mixin class from the class path and copies only
			// smoothloading$resetPreparationInput.
			for (MethodNode method : new HostMixinService().getClassNode(mixin.replace('/', '.')).methods) {
				if (!method.name.equals("smoothloading$resetPreparationInput")) continue;
				for (AbstractInsnNode instruction : method.instructions)
					if (instruction instanceof FieldInsnNode field && field.owner.equals(mixin)) field.owner = handler;
				method.accept(writer);
			}
			// defineClass places the class in HostExample's package and loader, which is why the
			// name is nested in that package.
			preparedMouseHandler = MethodHandles.lookup().defineClass(writer.toByteArray());
			return (MouseHandler) preparedMouseHandler.getConstructor().newInstance();
		} catch (ReflectiveOperationException | IOException failure) {
			throw new IllegalStateException(failure);
		}
	}
}
