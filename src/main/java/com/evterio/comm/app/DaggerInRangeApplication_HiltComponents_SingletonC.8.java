package com.evterio.comm.app;

import android.app.Activity;
import com.evterio.comm.calls.ui.CommsCallActivity;
import com.evterio.comm.calls.ui.CommsCallActivity_MembersInjector;
import com.evterio.comm.core.callwake.IncomingCallActivity;
import com.evterio.comm.core.callwake.IncomingCallActivity_MembersInjector;
import com.evterio.comm.feature.callui.UnifiedCallActivity;
import com.evterio.comm.feature.callui.UnifiedCallActivity_MembersInjector;
import com.evterio.comm.video.CommsVideoCallActivity;
import com.evterio.comm.video.CommsVideoCallActivity_MembersInjector;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.internal.Preconditions;

public final class DaggerInRangeApplication_HiltComponents_SingletonC {

    private static final class ActivityCImpl extends InRangeApplication_HiltComponents.ActivityC {
        /**
         * Passed to the fragment and view builders so those child components resolve through this
         * activity component rather than a new one.
         */
        private final ActivityCImpl activityCImpl = this;
        private final SingletonCImpl singletonCImpl;
        private final ActivityRetainedCImpl activityRetainedCImpl;

        ActivityCImpl(
                SingletonCImpl singletonCImpl,
                ActivityRetainedCImpl activityRetainedCImpl,
                Activity activityParam
        ) {
            this.singletonCImpl = singletonCImpl;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        @Override
        public ViewModelComponentBuilder getViewModelComponentBuilder() {
            // The view-model builder receives only the singleton and retained components, so
            // nothing bound to this activity can reach a view model.
            return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
        }

        @Override
        public FragmentComponentBuilder fragmentComponentBuilder() {
            return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
        }

        @Override
        public ViewComponentBuilder viewComponentBuilder() {
            return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
        }

        /**
         * Runs on an already constructed activity and returns the same instance; every field here
         * is drawn from the singleton component, none from activity scope.
         */
        private MainActivity injectMainActivity2(MainActivity instance) {
            MainActivity_MembersInjector.injectAuth(instance, singletonCImpl.authProvider.get());
            MainActivity_MembersInjector.injectSettings(instance, singletonCImpl.settingsProvider.get());
            MainActivity_MembersInjector.injectExternalActivityGuard(instance, singletonCImpl.externalActivityGuardProvider.get());
            MainActivity_MembersInjector.injectSupabase(instance, singletonCImpl.supabaseClientProvider.get());
            MainActivity_MembersInjector.injectPresence(instance, singletonCImpl.presenceManagerProvider.get());
            MainActivity_MembersInjector.injectBootstrapper(instance, singletonCImpl.supabaseBootstrapperProvider.get());
            // Called as a method on the singleton component rather than through a provider field,
            // unlike its neighbours.
            MainActivity_MembersInjector.injectRealtime(instance, singletonCImpl.realtimeConnectionManager());
            MainActivity_MembersInjector.injectDiagnostics(instance, singletonCImpl.safeDiagnosticsProvider.get());
            MainActivity_MembersInjector.injectPushTokens(instance, singletonCImpl.commsPushTokenRegistrarProvider.get());
            MainActivity_MembersInjector.injectLiveRuntime(instance, singletonCImpl.liveRuntimeManagerProvider.get());
            MainActivity_MembersInjector.injectRuntimeDiagnostics(instance, singletonCImpl.runtimeDiagnosticUploaderProvider.get());
            return instance;
        }

        private CommsCallActivity injectCommsCallActivity2(CommsCallActivity instance2) {
            CommsCallActivity_MembersInjector.injectRuntime(instance2, singletonCImpl.callsV2RuntimeProvider.get());
            CommsCallActivity_MembersInjector.injectPeople(instance2, singletonCImpl.peopleRepository());
            return instance2;
        }

        /**
         * Takes its runtimes from the same singleton providers used by the call, unified and video
         * activities below.
         */
        private IncomingCallActivity injectIncomingCallActivity2(IncomingCallActivity instance3) {
            IncomingCallActivity_MembersInjector.injectRuntime(instance3, singletonCImpl.callsV2RuntimeProvider.get());
            IncomingCallActivity_MembersInjector.injectVideoRuntime(instance3, singletonCImpl.videoSidecarRuntimeProvider.get());
            return instance3;
        }

        private UnifiedCallActivity injectUnifiedCallActivity2(UnifiedCallActivity instance4) {
            UnifiedCallActivity_MembersInjector.injectRuntime(instance4, singletonCImpl.callsV2RuntimeProvider.get());
            UnifiedCallActivity_MembersInjector.injectAuth(instance4, singletonCImpl.supabaseAuthManagerProvider.get());
            UnifiedCallActivity_MembersInjector.injectFeatureRuntime(instance4, singletonCImpl.liveRuntimeManagerProvider.get());
            return instance4;
        }

        private CommsVideoCallActivity injectCommsVideoCallActivity2(CommsVideoCallActivity instance5) {
            CommsVideoCallActivity_MembersInjector.injectVideoRuntime(instance5, singletonCImpl.videoSidecarRuntimeProvider.get());
            return instance5;
        }
    }

    /**
     * One builder per activity; the singleton and retained components are fixed at construction,
     * and only the activity is supplied later.
     */
    private static final class ActivityCBuilder implements InRangeApplication_HiltComponents.ActivityC.Builder {
        private Activity activity;
        private final SingletonCImpl singletonCImpl;
        private final ActivityRetainedCImpl activityRetainedCImpl;

        private ActivityCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
            this.singletonCImpl = singletonCImpl;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        @Override
        public ActivityCBuilder activity(Activity activity) {
            // Rejects null when it is set, so a null activity fails here rather than at build
            // time.
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public InRangeApplication_HiltComponents.ActivityC build() {
            // Throws if activity was never set, so a component is never built without one.
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
        }
    }
}
