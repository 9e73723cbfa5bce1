/*
 * Stand-in for the launcher's mixin service (Forge's mod launcher serves it in the game): only the
 * bytecode provider that OptionalCompatibilityPlugin reads class nodes through. Classes are read
 * from the bytes the host offered, else from the class path; anything else is not found.
 */
package com.syraria.smoothloading.example;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class HostMixinService extends MixinServiceAbstract implements IClassBytecodeProvider {
	private static final Map<String, byte[]> OFFERED = new ConcurrentHashMap<>();

	/** Selects this service; call before anything asks MixinService for one. */
	public static void install() {
		System.setProperty("mixin.service", HostMixinService.class.getName());
	}

	/** Makes a class that is not on the class path (another mod's) readable by name. */
	public static void offer(String className, byte[] bytes) {
		OFFERED.put(className, bytes);
	}

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		byte[] bytes = OFFERED.get(name);
		if (bytes == null) {
			try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
				if (in == null) throw new ClassNotFoundException(name);
				bytes = in.readAllBytes();
			}
		}
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}

	@Override
	public String getName() {
		return "SmoothLoading example host";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return HostMixinService.class.getClassLoader().getResourceAsStream(name);
	}

	@Override
	public IClassProvider getClassProvider() {
		return null;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return null;
	}
}
