/*
 * Checks the plugin's decision on whether a named mixin applies to a target class. Each check
 * builds a target class in memory with ASM, offers its bytes to the host mixin service under its
 * dotted name, and asks shouldApplyMixin. A mixin with a rule applies only when every method of
 * the required name has the required static flag and the exact descriptor. A target whose bytes
 * were never offered is refused.
 */
package com.syraria.smoothloading.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syraria.smoothloading.example.HostMixinService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class OptionalCompatibilityPluginTest {
	/**
	 * Mixin names are passed in full, so each one is this package prefix plus the mixin's own
	 * path.
	 */
	private static final String MIXINS = "com.syraria.smoothloading.mixin.";
	private final OptionalCompatibilityPlugin plugin = new OptionalCompatibilityPlugin();

	@BeforeAll
	static void launcher() {
		// Runs once before any test, so the service that target() offers bytes to is already
		// installed.
		HostMixinService.install();
	}

	/** Offers a target class holding the given methods, each as {access, name, descriptor}. */
	private static String target(String name, String[]... methods) {
		// With flags of 0, ASM computes neither frames nor maximum sizes, so visitMaxs below
		// supplies the sizes by hand.
		ClassWriter writer = new ClassWriter(0);
		// Bytecode names use slashes, so a name such as test.SkinOk is written as test/SkinOk,
		// with Object as its superclass.
		writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null, "java/lang/Object", null);
		for (String[] method : methods) {
			int access = Integer.parseInt(method[0]);
			var visitor = writer.visitMethod(access, method[1], method[2], null, null);
			// Abstract methods get no code; every other method gets a body that returns at once.
			if ((access & Opcodes.ACC_ABSTRACT) == 0) {
				visitor.visitCode();
				visitor.visitInsn(Opcodes.ACONST_NULL);
				// A descriptor ending in ")V" is void and gets a plain RETURN; any other returns
				// the pushed null.
				visitor.visitInsn(method[2].endsWith(")V") ? Opcodes.RETURN : Opcodes.ARETURN);
				visitor.visitMaxs(1, 4);
			}
			visitor.visitEnd();
		}
		writer.visitEnd();
		// The bytes are offered under the dotted name that shouldApplyMixin later receives.
		HostMixinService.offer(name, writer.toByteArray());
		// Returning the name lets a call to target() sit directly inside the assertion.
		return name;
	}

	private static String[] method(int access, String name, String descriptor) {
		// The access flags are stored as a decimal string so that the whole method spec fits one
		// String array; target() parses it back.
		return new String[] { Integer.toString(access), name, descriptor };
	}

	@Test
	void optionalMixinAppliesOnlyToTargetsMatchingItsRule() {
		int statik = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
		String skin = MIXINS + "loading.MixinLoadingSkinFrames";
		// A public static wrapBox returning an object matches, so the mixin applies.
		assertTrue(plugin.shouldApplyMixin(target("test.SkinOk", method(statik, "wrapBox", "()Ljava/lang/Object;")), skin));
		// The same method without the static flag fails the rule.
		assertFalse(plugin.shouldApplyMixin(target("test.SkinInstance", method(Opcodes.ACC_PUBLIC, "wrapBox", "()Ljava/lang/Object;")), skin));
		// A void return breaks the exact descriptor, so the mixin is refused.
		assertFalse(plugin.shouldApplyMixin(target("test.SkinVoid", method(statik, "wrapBox", "()V")), skin));
		// This class was never offered, so the plugin has nothing to check and refuses the mixin.
		assertFalse(plugin.shouldApplyMixin("test.Missing", skin));
		// Mixins without a rule apply as before; the smoke window only during a smoke run.
		assertTrue(plugin.shouldApplyMixin("test.Missing", MIXINS + "loading.MixinLoadingClientTick"));
		assertFalse(plugin.shouldApplyMixin("com.mojang.blaze3d.platform.Window", MIXINS + "probe.SmokeWindowMixin"));
	}

	@Test
	void everyOverloadMustMatchAndDescriptorRulesAreExact() {
		int statik = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
		String skin = MIXINS + "loading.MixinLoadingSkinFrames";
		// One matching wrapBox is not enough: the extra void overload with an int parameter makes
		// the rule fail.
		assertFalse(plugin.shouldApplyMixin(target("test.SkinOverloads", method(statik, "wrapBox", "()Ljava/lang/Object;"),
			method(statik, "wrapBox", "(I)V")), skin));
		String network = MIXINS + "loading.MixinLoadingDhNetwork";
		assertTrue(plugin.shouldApplyMixin(target("test.NetOk", method(statik, "downloadAsString", "(Ljava/net/URL;)Ljava/lang/String;")), network));
		// A String parameter in place of URL differs from the exact descriptor and is refused.
		assertFalse(plugin.shouldApplyMixin(target("test.NetWrong", method(statik, "downloadAsString", "(Ljava/lang/String;)Ljava/lang/String;")), network));
	}

	@Test
	void anvilSimulationNeedsOneStaticMethodPerBridgeMethod() {
		String anvil = MIXINS + "loading.MixinJeiAnvilSimulation";
		String fake = "()Lnet/minecraft/world/inventory/AnvilMenu;";
		String set = "(Lnet/minecraft/world/inventory/AnvilMenu;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/inventory/AnvilMenu;";
		int statik = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
		// Both bridge methods are static with the exact descriptors, so the mixin applies.
		assertTrue(plugin.shouldApplyMixin(target("test.AnvilOk", method(statik, "getFakeAnvilMenu", fake), method(statik, "setAnvilMenu", set)), anvil));
		// One instance method among the pair is enough to refuse the mixin.
		assertFalse(plugin.shouldApplyMixin(target("test.AnvilInstance", method(Opcodes.ACC_PUBLIC, "getFakeAnvilMenu", fake),
			method(statik, "setAnvilMenu", set)), anvil));
	}
}
