/*
 * Decides per mixin whether it is applied, reading class nodes through Mixin's bytecode provider
 * instead of loading classes. The smoke probe follows the smoothloading.smoke property. The
 * font-selection mixin is dropped when a third-party font mixin overwrites a method. The anvil and
 * LoadingCompatibility optional mixins are checked against their targets. The delegate accessor is
 * applied only if the bridge getter's descriptor matches a concrete method on the target. A failed
 * lookup refuses the optional mixin rather than failing startup, and every other mixin is applied.
 */
package com.syraria.smoothloading.compat;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies optional compatibility mixins after validating their target contracts.
 */
public final class OptionalCompatibilityPlugin implements IMixinConfigPlugin {
	private static final String OPTIONAL_MIXIN = "com.syraria.smoothloading.mixin.fix.MixinModernFixLazyGlyphProvider";
	private static final String BRIDGE = "com.syraria.smoothloading.compat.ModernFixGlyphProviderBridge";
	private static final String ANVIL_MIXIN = "MixinJeiAnvilSimulation";
	private static final String ANVIL_BRIDGE = "com.syraria.smoothloading.compat.JeiAnvilBridge";

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Boolean.getBoolean is false when the property is absent, so the probe is applied only
		// with an explicit true.
		if (mixinClassName.endsWith(".probe.SmokeWindowMixin")) return Boolean.getBoolean("smoothloading.smoke");
		if (mixinClassName.endsWith(".fix.MixinFontSetSelection") && quickPackReplacesFontSelection()) {
			System.out.println("SMOOTHLOADING_COMPAT Quick Pack owns font selection; keeping scheduling and preparation fixes");
			return false;
		}
		// lastIndexOf gives -1 for an unqualified name, so the +1 keeps the whole string; for
		// example "a.b.MixinX" becomes "MixinX".
		String simpleName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
		// Optional mixins return the target check's result directly and never reach the accessor
		// probe below.
		if (ANVIL_MIXIN.equals(simpleName) || LoadingCompatibility.optional(simpleName)) return supportsTarget(simpleName, targetClassName);
		if (!OPTIONAL_MIXIN.equals(mixinClassName)) return true;
		boolean supported;
		try {
			IClassBytecodeProvider bytecode = MixinService.getService()
					.getBytecodeProvider();
			supported = supportsDelegate(bytecode.getClassNode(BRIDGE, true), bytecode.getClassNode(targetClassName, true));
		} catch (ClassNotFoundException | IOException | RuntimeException unavailable) {
			supported = false;
		}
		if (Boolean.getBoolean("smoothloading.diagnostics")) System.out.println("SMOOTHLOADING_MODERNFIX_ACCESSOR compatible=" + supported);
		return supported;
	}

	/** Checks an optional loading mixin against its target's class node; an unreadable target is refused. */
	private static boolean supportsTarget(String mixin, String targetClassName) {
		try {
			IClassBytecodeProvider bytecode = MixinService.getService()
					.getBytecodeProvider();
			ClassNode target = bytecode.getClassNode(targetClassName, true);
			return ANVIL_MIXIN.equals(mixin) ? LoadingCompatibility.supportsAnvil(bytecode.getClassNode(ANVIL_BRIDGE, true), target) : LoadingCompatibility.supports(mixin, target);
		} catch (ClassNotFoundException | IOException | RuntimeException unavailable) {
			return false;
		}
	}

	/**
	 * If that class cannot be found, the lookup throws, and this is treated as no replacement.
	 */
	private static boolean quickPackReplacesFontSelection() {
		try {
			return replacesFontSelection(MixinService.getService()
					.getBytecodeProvider()
					.getClassNode("me.drex.quickpack.mixin.FontSetMixin", true));
		} catch (ClassNotFoundException | IOException | RuntimeException unavailable) {
			return false;
		}
	}

	public static boolean replacesFontSelection(ClassNode node) {
		if (node == null) return false;
		// Any method carrying @Overwrite counts, whether the annotation is runtime-visible or
		// invisible; which method it is does not matter.
		for (MethodNode method : node.methods) if ((method.visibleAnnotations != null && method.visibleAnnotations.stream()
				.anyMatch(annotation -> "Lorg/spongepowered/asm/mixin/Overwrite;".equals(annotation.desc))) || (method.invisibleAnnotations != null && method.invisibleAnnotations.stream()
						.anyMatch(annotation -> "Lorg/spongepowered/asm/mixin/Overwrite;".equals(annotation.desc)))) return true;
		return false;
	}

	public static boolean supportsDelegate(ClassNode bridge, ClassNode target) {
		if (bridge == null || target == null) return false;
		String expected = null;
		// Exactly one instance getter with that name returning an object type must exist, for
		// example ()Lcom/mojang/blaze3d/font/GlyphProvider;. A second match returns false as
		// ambiguous.
		for (MethodNode method : bridge.methods) if ("smoothloading$getDelegate".equals(method.name) && method.desc.startsWith("()L") && method.desc.endsWith(";") && (method.access & Opcodes.ACC_STATIC) == 0) {
			if (expected != null) return false;
			expected = method.desc;
		}
		if (expected == null) return false;
		// The target must declare a non-static, non-abstract getGlyphProvider with the identical
		// descriptor, the method the invoker will call.
		for (MethodNode method : target.methods) if ("getGlyphProvider".equals(method.name) && expected.equals(method.desc) && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) == 0) return true;
		return false;
	}

	@Override
	public void acceptTargets(Set<String> mine, Set<String> others) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
	}

	@Override
	public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
	}
}
