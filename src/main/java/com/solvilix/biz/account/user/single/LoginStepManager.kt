/*
 * Drives a step flow inside one container: navigateTo, goBack and restore each resolve a
 * BindSection for a LoginStep, creating and caching the section and its view on first use. They
 * then show that view alone, record the step and bundle, restore the section's state and notify
 * the listener. The back stack holds steps that were left behind, and getBackStack with restore
 * lets a caller save and rebuild it.
 */
package com.solvilix.biz.account.user.single

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.solvilix.biz.common.utils.ViewGroupUtils

/**
 * 步骤导航管理器
 *
 * 管理步骤间的导航、返回栈、BindSection 缓存
 */
class LoginStepManager(
    private val container: ViewGroup,
    private val sectionProvider: (LoginStep) -> BindSection,
) {
    /**
     * Sections and views are cached per step for the manager's lifetime, so returning to a step
     * reuses the same section and view instead of creating new ones.
     */
    private val sections = HashMap<LoginStep, BindSection>()
    private val stepViews = HashMap<LoginStep, View>()
    /**
     * Most recent step is last; goBack pops from the end.
     */
    private val backStack = mutableListOf<LoginStep>()

    var currentStep: LoginStep? = null
        private set

    var currentBundle: Bundle? = null
        private set

    val currentSection: BindSection?
        get() = currentStep?.let { sections[it] }

    private var onStepChangedListener: ((LoginStep) -> Unit)? = null

    fun navigateTo(
        step: LoginStep,
        bundle: Bundle? = null,
        addToBackStack: Boolean = true,
        clearBackStack: Boolean = false,
    ) {
        // 快速通道：同一步骤恢复状态
        if (currentStep == step) {
            // Navigating to the step already shown only swaps the bundle and restores state: no
            // view switch, back-stack change or listener call happens.
            currentBundle = bundle
            getSection(step).restoreState(bundle)
            return
        }

        // 离开当前步骤
        currentStep?.let { current ->
            sections[current]?.hideIndicator()
        }

        // 管理返回栈
        if (clearBackStack) {
            backStack.clear()
        } else if (addToBackStack) {
            // Pushes only when a step was already shown, so the very first navigation leaves the
            // stack empty.
            currentStep?.let { backStack.add(it) }
        }

        // 显示目标视图
        val section = getSection(step)
        val view = getStepView(step, section)
        showView(view)

        currentStep = step
        currentBundle = bundle

        if (addToBackStack) {
            section.unregisterEvents()
        }
        section.restoreState(bundle)

        // 通知步骤变化
        onStepChangedListener?.invoke(step)
    }

    /**
     * Rebuilds navigation from a saved stack such as one returned by getBackStack, replacing the
     * old stack; unlike navigateTo it hides no previous indicator.
     */
    fun restore(steps: List<LoginStep>, current: LoginStep, bundle: Bundle?) {
        backStack.clear()
        backStack.addAll(steps)
        val section = getSection(current)
        showView(getStepView(current, section))
        currentStep = current
        currentBundle = bundle
        section.restoreState(bundle)

        // 通知步骤变化
        onStepChangedListener?.invoke(current)
    }

    /**
     * Returns a copy, so a stored list does not change with later pushes and pops.
     */
    fun getBackStack(): List<LoginStep> = backStack.toList()

    fun goBack(): Boolean {
        if (backStack.isEmpty()) return false
        val previous = backStack.removeAt(backStack.lastIndex)

        // 离开当前步骤
        currentStep?.let { sections[it]?.hideIndicator() }

        // 恢复上一步骤
        val section = getSection(previous)
        showView(getStepView(previous, section))
        currentStep = previous
        // Going back passes a null bundle, so the previous step restores without the arguments it
        // was first shown with.
        currentBundle = null
        section.restoreState(null)

        // 通知步骤变化
        onStepChangedListener?.invoke(previous)

        // A false return means the stack was empty and nothing changed, leaving the caller to
        // handle back itself.
        return true
    }

    fun setOnStepChangedListener(listener: ((LoginStep) -> Unit)?) {
        onStepChangedListener = listener
    }

    fun destroy() {
        // Only sections created so far get onDestroy; steps never visited have no section.
        sections.values.forEach { it.onDestroy() }
    }

    private fun getSection(step: LoginStep): BindSection =
        sections.getOrPut(step) { sectionProvider.invoke(step) }

    private fun getStepView(step: LoginStep, section: BindSection): View =
        stepViews.getOrPut(step) { section.createView(container) }

    private fun showView(view: View) {
        ViewGroupUtils.prepare(container)
        repeat(container.childCount) { i ->
            container.getChildAt(i).visibility = View.GONE
        }
        // Hides every child first, then attaches the view only if it has no parent, so a cached
        // view is added once and later just made visible again.
        if (view.parent == null) {
            container.addView(view)
        }
        view.visibility = View.VISIBLE
    }
}
