/*
 * Rewrites three game classes at load time: it calls SearchIndexCheckpoint.afterEntry before each
 * return of the search tree's index method, lowers a 200 ms Thread.sleep constant to 50 in
 * integrated-server launch, and routes one font alphabet indexOf call to GlyphIndex.find. Classes
 * are edited as trees and re-serialized only when something changed.
 */
package com.syraria.smoothloading.legacy.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class LoadingTransformer implements IClassTransformer {
    private static final String HOOKS = "com/syraria/smoothloading/legacy/";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        boolean search = "net.minecraft.client.util.SearchTree".equals(transformedName);
        boolean world = "net.minecraft.client.Minecraft".equals(transformedName);
        boolean font = "net.minecraft.client.gui.FontRenderer".equals(transformedName);
        // Every other class is returned unchanged without being parsed, so the cost for them is
        // three string comparisons.
        if (!search && !world && !font) {
            return bytes;
        }

        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        boolean changed = false;

        for (MethodNode method : target.methods) {
            // The method is void, so each RETURN is one exit path, and the hook is inserted before
            // every one of them.
            if (search && matches(method, "index", "func_194042_b", "(Ljava/lang/Object;)V")) {
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction.getOpcode() == Opcodes.RETURN) {
                        method.instructions.insertBefore(instruction, new MethodInsnNode(
                            Opcodes.INVOKESTATIC, HOOKS + "SearchIndexCheckpoint", "afterEntry", "()V", false
                        ));
                        changed = true;
                    }
                }
            } else if (world
                && matches(method, "launchIntegratedServer", "func_71371_a", "(Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/world/WorldSettings;)V")) {
                // Shorten the 200 ms polling sleep while the integrated server starts.
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    // Only a sleep whose argument is pushed by the immediately preceding LDC is
                    // edited; a computed or stored delay is left alone.
                    if (!isCall(instruction, "java/lang/Thread", "sleep", "(J)V")
                        || !(instruction.getPrevious() instanceof LdcInsnNode)) {
                        continue;
                    }
                    LdcInsnNode delay = (LdcInsnNode) instruction.getPrevious();
                    // LDC holds a boxed Long for a long constant, so comparing with Long 200 skips
                    // other values and other constant types.
                    if (Long.valueOf(200L).equals(delay.cst)) {
                        delay.cst = 50L;
                        changed = true;
                    }
                }
            } else if (font && (matches(method, "renderChar", "func_181559_a", "(CZ)F")
                || matches(method, "getCharWidth", "func_78263_a", "(C)I"))) {
                changed |= replaceGlyphLookup(method);
            }
        }

        if (!changed) {
            return bytes;
        }
        // Flags 0 recompute neither max stack nor frames; every edit keeps stack depth and control
        // flow the same, so the existing values stay valid.
        ClassWriter writer = new ClassWriter(0);
        target.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Looks for LDC string, ILOAD, indexOf(I)I, so the stack holds the alphabet then the
     * character, exactly the arguments of find(String, int); only the first match in a method is
     * replaced.
     */
    private static boolean replaceGlyphLookup(MethodNode method) {
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!isCall(instruction, "java/lang/String", "indexOf", "(I)I")) {
                continue;
            }
            AbstractInsnNode character = instruction.getPrevious();
            if (character == null || character.getOpcode() != Opcodes.ILOAD
                || !(character.getPrevious() instanceof LdcInsnNode)) {
                continue;
            }
            Object alphabet = ((LdcInsnNode) character.getPrevious()).cst;
            // Only a 256-character string literal qualifies, so indexOf calls on other constants
            // are skipped.
            if (!(alphabet instanceof String) || ((String) alphabet).length() != 256) {
                continue;
            }
            method.instructions.set(instruction, new MethodInsnNode(
                Opcodes.INVOKESTATIC, HOOKS + "GlyphIndex", "find", "(Ljava/lang/String;I)I", false
            ));
            return true;
        }
        return false;
    }

    private static boolean matches(MethodNode method, String mapped, String srg, String descriptor) {
        // Accepts either the readable or the SRG name, with an exact descriptor, so the hook
        // applies under either naming scheme.
        return (mapped.equals(method.name) || srg.equals(method.name)) && descriptor.equals(method.desc);
    }

    private static boolean isCall(AbstractInsnNode instruction, String owner, String name, String descriptor) {
        if (!(instruction instanceof MethodInsnNode)) {
            return false;
        }
        MethodInsnNode call = (MethodInsnNode) instruction;
        return owner.equals(call.owner) && name.equals(call.name) && descriptor.equals(call.desc);
    }
}
