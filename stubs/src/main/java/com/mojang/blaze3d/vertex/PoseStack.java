package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for the host type PoseStack, not the real one: a stack of JOML matrices. */
public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4f());
    }

    public Matrix4f last() { return stack.peek(); }

    public void m_85836_() { stack.push(new Matrix4f(stack.peek())); }

    public void m_85849_() {
        if (stack.size() == 1) throw new IllegalStateException("pose stack underflow");
        stack.pop();
    }

    public void m_252880_(float x, float y, float z) { stack.peek().translate(x, y, z); }
    public void m_85837_(double x, double y, double z) { stack.peek().translate((float) x, (float) y, (float) z); }
    public void m_85841_(float x, float y, float z) { stack.peek().scale(x, y, z); }
    public void m_252781_(Quaternionf rotation) { stack.peek().rotate(rotation); }

    /** True when every push was popped. */
    public boolean clear() { return stack.size() == 1; }
}
