package androidx.databinding;

/**
 * The mapper that the databinding runtime's DataBindingUtil creates: it holds the app's mapper,
 * and through it the mappers that one depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.wt.poclite.ui.DataBinderMapperImpl());
  }
}
