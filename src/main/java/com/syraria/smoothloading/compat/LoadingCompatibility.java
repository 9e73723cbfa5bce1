/*
 * Decides whether an optional mixin may be applied by checking the ASM class node of its target
 * against fixed method rules. RULES maps each optional mixin's name to the methods it expects.
 * optional tells whether a mixin has rules at all, and supports checks each rule against the
 * target's methods. supportsAnvil separately compares the target's two JEI anvil methods with the
 * descriptors declared on a bridge interface's class node.
 */
package com.syraria.smoothloading.compat;

import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/// Verified targets for optional loading-hook compatibility.
public final class LoadingCompatibility {
    /**
     * Each rule names a target method, whether it must be static, whether it must return void, and
     * optionally an exact JVM descriptor; a null descriptor accepts any parameter list and return
     * type.
     */
    private record Rule(String method, boolean isStatic, boolean returnsVoid, String descriptor) {}

    private static Rule rule(String name, boolean isStatic, boolean returnsVoid) {
        return new Rule(name, isStatic, returnsVoid, null);
    }

    /**
     * Mixins absent from this map are not optional, and supports returns false for them.
     */
    private static final Map<String, Rule[]> RULES = Map.ofEntries(
        Map.entry("MixinLoadingPayloadFrames", new Rule[] {
            rule("playToClient", false, false), rule("playToServer", false, false), rule("playBidirectional", false, false),
            rule("configurationToClient", false, false), rule("configurationToServer", false, false), rule("configurationBidirectional", false, false),
            rule("commonToClient", false, false), rule("commonToServer", false, false), rule("commonBidirectional", false, false)
        }),
        Map.entry("MixinLoadingSkinFrames", new Rule[] { rule("wrapBox", true, false) }),
        Map.entry("MixinLoadingParticleFrames", new Rule[] { rule("init", false, false) }),
        Map.entry("MixinLoadingDhNetwork", new Rule[] { new Rule("downloadAsString", true, false, "(Ljava/net/URL;)Ljava/lang/String;") }),
        Map.entry("MixinJeiAnvilFrames", new Rule[] { rule("getAnvilOutput", false, false) }),
        Map.entry("MixinJeiBrewingFrames", new Rule[] { rule("getOutput", true, false) }),
        Map.entry("MixinJeiGrindstoneFrames", new Rule[] { rule("canEnchant", true, false), rule("getGrindstoneRecipe", true, false) }),
        Map.entry("MixinJeiGroupFrames", new Rule[] { rule("findMatch", true, false) }),
        Map.entry("MixinJeiIngredientFrames", new Rule[] { rule("createFromElement", true, false) }),
        Map.entry("MixinJeiLoadingScope", new Rule[] { new Rule("start", false, true, "()V") }),
        Map.entry("MixinJeiPluginFrames", new Rule[] { rule("end", false, true) }),
        Map.entry("MixinJeiRecipeFrames", new Rule[] { rule("addRecipe", false, false) }),
        Map.entry("MixinJeiSearchFrames", new Rule[] { rule("add", false, true) }),
        Map.entry("MixinJeiTooltipFrames", new Rule[] { rule("getTooltipStrings", false, false) }),
        Map.entry("MixinJerTradeFrames", new Rule[] { rule("addMerchantRecipe", false, true) }),
        Map.entry("MixinLoadingArsDocumentFrames", new Rule[] { rule("addDocument", false, false) }),
        Map.entry("MixinLoadingArsFileFrames", new Rule[] { rule("openInput", false, false) }),
        Map.entry("MixinLoadingArsIndexFrames", new Rule[] { rule("compileIndex", false, true) }),
        Map.entry("MixinLoadingArsScope", new Rule[] { new Rule("initSearchIndex", true, true, "()V") }),
        Map.entry("MixinLoadingJourneyMapFrames", new Rule[] { rule("copyFromZip", true, false) })
    );
    private LoadingCompatibility() {}
    /**
     * Decided by membership in RULES alone, without inspecting any class.
     */
    public static boolean optional(String mixin) { return RULES.containsKey(mixin); }

    public static boolean supports(String mixin, ClassNode target) {
        Rule[] rules = RULES.get(mixin);
        // A missing target class and an unknown mixin both reject.
        if (target == null || rules == null) return false;
        for (Rule rule : rules) {
            // Reset for each rule, so every rule needs at least one method with its name.
            boolean found = false;
            for (MethodNode method : target.methods) {
                // Every method with the rule's name must match it; any mismatch rejects the whole mixin.
                if (!method.name.equals(rule.method)) continue;
                // The static bit is compared with isStatic, so a static method fails a non-static
                // rule and the reverse. Abstract or native methods, which have no bytecode body,
                // also reject. For example, the static rule wrapBox rejects a target that has an
                // instance overload named wrapBox even when a static one also exists.
                if ((method.access & Opcodes.ACC_STATIC) != 0 != rule.isStatic
                    || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                    || (Type.getReturnType(method.desc).getSort() == Type.VOID) != rule.returnsVoid
                    || rule.descriptor != null && !rule.descriptor.equals(method.desc)) return false;
                found = true;
            }
            // A rule whose name matches no method rejects the mixin.
            if (!found) return false;
        }
        // Reached only when every rule matched at least one method and no same-named method broke
        // a rule.
        return true;
    }

    /// Verifies that the JEI anvil target has exactly one concrete static method per bridge
    /// method, with the bridge's descriptor.
    public static boolean supportsAnvil(ClassNode bridge, ClassNode target) {
        if (bridge == null || target == null) return false;
        for (String name : new String[] { "getFakeAnvilMenu", "setAnvilMenu" }) {
            // Overloads are counted, so a bridge or target with two methods of this name fails the
            // size check below.
            List<MethodNode> reference = bridge.methods.stream().filter(m -> m.name.equals(name)).toList();
            List<MethodNode> actual = target.methods.stream().filter(m -> m.name.equals(name)).toList();
            if (reference.size() != 1 || actual.size() != 1) return false;
            var method = actual.getFirst();
            // The bridge's interface method is abstract and non-static, so only its descriptor is
            // compared; the target's copy must be static and concrete.
            if (!reference.getFirst().desc.equals(method.desc)
                || (method.access & Opcodes.ACC_STATIC) == 0
                || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) return false;
        }
        return true;
    }
}
