/*
 * Exercises this package's operator classes with RxJava 2's TestSubscriber and TestScheduler. The
 * tests cover filtering and taking under limited demand, a timer on virtual time, a seeded
 * accumulation, element-wise comparison of two sequences, and merging a Flowable with a Single
 * when requests arrive late.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OperatorsTest {

    @Test
    public void filtersAndTakesFromAnArray() {
        Predicate<Integer> even = v -> v % 2 == 0;
        // The filter passes 2, 4 and 6, and the take of 2 stops after 2 and 4, then completes.
        new FlowableTake<>(new FilterOperator<>(new ArrayFlowable<>(new Integer[] {1, 2, 3, 4, 5, 6}), even), 2)
                .test().assertResult(2, 4);

        // With one item requested, 2 arrives and completion waits until more demand lets 4
        // through.
        TestSubscriber<Integer> bounded = new FilterOperator<>(new ArrayFlowable<>(new Integer[] {1, 2, 3, 4}), even).test(1);
        bounded.assertValues(2).assertNotComplete();
        bounded.requestMore(1);
        bounded.assertResult(2, 4);
    }

    @Test
    public void timerFiresOnTheScheduler() {
        TestScheduler scheduler = new TestScheduler();
        TestSubscriber<Long> timer = new ObservableTimer(5, TimeUnit.SECONDS, scheduler).test();
        // At 4 virtual seconds nothing has fired; the fifth second emits 0 and completes.
        scheduler.advanceTimeBy(4, TimeUnit.SECONDS);
        timer.assertNoValues().assertNotComplete();
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        timer.assertResult(0L);
    }

    @Test
    public void reducesAndComparesSequences() {
        // 10 + 1 + 2 + 3 = 16, and the assertion shows that only the final total is emitted.
        new ScanSeedObservable<Integer, Integer>(new ArrayFlowable<>(new Integer[] {1, 2, 3}), () -> 10, (a, b) -> a + b)
                .test().assertResult(16);

        BiPredicate<Integer, Integer> same = (a, b) -> a.equals(b);
        Integer[] items = new Integer[200];
        for (int i = 0; i < items.length; i++) {
            items[i] = i;
        }
        // The second source reads a copy of the 200-element array holding the same elements, so
        // the result comes from comparing elements.
        new SingleEqualsSingle<>(new ArrayFlowable<>(items), new ArrayFlowable<>(items.clone()), same, 16).test().assertResult(true);
        new SingleEqualsSingle<>(new ArrayFlowable<>(new Integer[] {1, 2}), new ArrayFlowable<>(new Integer[] {1, 3}), same, 16)
                .test().assertResult(false);
        // The second source has one element more, so the sequences are unequal even though their
        // shared prefix matches.
        new SingleEqualsSingle<>(new ArrayFlowable<>(new Integer[] {1}), new ArrayFlowable<>(new Integer[] {1, 2}), same, 16)
                .test().assertResult(false);
    }

    @Test
    public void mergeWithSingleDrainsWhatWaitedForRequests() {
        TestSubscriber<Integer> merged = new MergeWithSingle<>(Flowable.just(1, 2, 3), Single.just(4)).test(1);
        merged.assertValues(1).assertNotComplete();
        merged.requestMore(3);
        // The Single's 4 comes out right after the first request is served, ahead of 2 and 3 from
        // the Flowable.
        merged.assertResult(1, 4, 2, 3);
    }
}
