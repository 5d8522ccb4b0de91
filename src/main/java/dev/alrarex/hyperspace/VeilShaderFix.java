package dev.alrarex.hyperspace;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cancels Veil's Sodium ShaderLoaderMixin when it targets a {@code GlShader} constructor
 * taking a {@code String} that the installed Sodium doesn't have.
 */
public class VeilShaderFix implements MixinCanceller {
    private static final String VEIL_MIXIN = "foundry.veil.fabric.mixin.compat.sodium.ShaderLoaderMixin";
    private static final String GL_SHADER = "net/caffeinemc/mods/sodium/client/gl/shader/GlShader";
    private static final String STRING_END = "Ljava/lang/String;)V";
    private static final Logger LOGGER = LoggerFactory.getLogger("hyperspace_wormholes");

    /**
     * Null until Veil's mixin is first queried; the answer is then cached for later calls.
     */
    private Boolean cancel;

    @Override
    public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        if (!VEIL_MIXIN.equals(mixinClassName)) return false;
        if (cancel == null) {
            // Cancels only when Veil hooks the String constructor and Sodium lacks it; if either
            // class can't be read, the mixin is kept.
            cancel = veilWantsStringShader() && !sodiumHasStringShader();
            if (cancel) {
                LOGGER.warn("Skipping Veil's Sodium ShaderLoaderMixin: this Veil (bundled with Effective) hooks a GlShader(String) constructor this Sodium doesn't have, and would crash the game when shaders are off");
            }
        }
        return cancel;
    }

    /** Whether Veil's mixin hooks a {@code GlShader} constructor whose descriptor ends in {@code Ljava/lang/String;)V}. */
    private static boolean veilWantsStringShader() {
        ClassNode mixin = read(VEIL_MIXIN.replace('.', '/'));
        if (mixin == null) return false;
        for (MethodNode method : mixin.methods) {
            // Both lists are checked because the annotation's retention decides which one ASM
            // fills.
            if (aimsAtStringShader(method.visibleAnnotations) || aimsAtStringShader(method.invisibleAnnotations)) return true;
        }
        return false;
    }

    private static boolean aimsAtStringShader(List<AnnotationNode> annotations) {
        if (annotations == null) return false;
        for (AnnotationNode annotation : annotations) {
            // Cast to Object to reach the recursive overload; values alternates names and values
            // and may be null.
            if (aimsAtStringShader((Object) annotation.values)) return true;
        }
        return false;
    }

    /** Recurses into annotation values: a target may be a plain string, a nested annotation or a list. */
    private static boolean aimsAtStringShader(Object value) {
        if (value instanceof String text) {
            // Example:
            // "Lnet/caffeinemc/mods/sodium/client/gl/shader/GlShader;<init>(ILjava/lang/String;)V"
            // matches, but a target ending "Ljava/lang/String;Z)V" does not.
            return text.contains(GL_SHADER + ";<init>(") && text.endsWith(STRING_END);
        }
        if (value instanceof AnnotationNode annotation) {
            return aimsAtStringShader((Object) annotation.values);
        }
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (aimsAtStringShader(item)) return true;
            }
        }
        return false;
    }

    /** Whether Sodium's {@code GlShader} has a constructor ending in a String parameter. */
    private static boolean sodiumHasStringShader() {
        ClassNode shader = read(GL_SHADER);
        if (shader == null) return true; // class not readable: leave the mixin in place
        for (MethodNode method : shader.methods) {
            // Only the descriptor suffix is compared, so any constructor whose last parameter is a
            // String counts.
            if (method.name.equals("<init>") && method.desc.endsWith(STRING_END)) return true;
        }
        return false;
    }

    private static ClassNode read(String internalName) {
        // Reads the class bytes as a resource instead of loading the class.
        try (InputStream in = VeilShaderFix.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            // Only method signatures and annotations are needed, so method bodies and debug info
            // are skipped.
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
            return node;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
