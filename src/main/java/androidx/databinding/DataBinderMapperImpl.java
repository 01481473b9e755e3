package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name. The Android build tools usually generate it; this
 * build has no data-binding compiler, so it is written here. It joins the app's own mapper
 * (which brings the library's adapters mapper as its dependency).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.pelranix.pelranix.DataBinderMapperImpl());
    }
}
