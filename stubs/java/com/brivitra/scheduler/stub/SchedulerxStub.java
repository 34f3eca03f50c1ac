package com.brivitra.scheduler.stub;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.brivitra.scheduler.job.SaasBillJob;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the SchedulerX server, which is not rebuilt: does SchedulerX's part for SaasBillJob
 * once, in-process, as it runs a MapReduce job. process on the root task, then every task handed to
 * map under its task name, then reduce with each task's result text.
 */
public class SchedulerxStub {

    public static ProcessResult runSaasBillJob(ApplicationContext context) throws Exception {
        LocalSaasBillJob job = context.getAutowireCapableBeanFactory().createBean(LocalSaasBillJob.class);
        Map<Long, String> taskResults = new LinkedHashMap<>();
        ProcessResult result = job.process(JobContext.newBuilder().setTaskId(0).setTaskName("MAP_TASK_ROOT").build());
        taskResults.put(0L, result.getResult());
        // Tasks run one at a time in this thread; SchedulerX hands them to workers, which may run
        // them in parallel.
        for (long taskId = 1; !job.tasks.isEmpty(); taskId++) {
            Map.Entry<String, Object> task = job.tasks.poll();
            result = job.process(JobContext.newBuilder().setTaskId(taskId).setTaskName(task.getKey()).setTask(task.getValue()).build());
            taskResults.put(taskId, result.getResult());
        }
        return job.reduce(JobContext.newBuilder().setTaskResults(taskResults).build());
    }

    /**
     * SaasBillJob whose mapped tasks stay here for runSaasBillJob instead of going to a SchedulerX master.
     */
    public static class LocalSaasBillJob extends SaasBillJob {

        private final Queue<Map.Entry<String, Object>> tasks = new ConcurrentLinkedQueue<>();

        @Override
        public ProcessResult map(List<? extends Object> taskList, String taskName) {
            taskList.forEach(task -> tasks.add(Map.entry(taskName, task)));
            return new ProcessResult(true);
        }
    }
}
