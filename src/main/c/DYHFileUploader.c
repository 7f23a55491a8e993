// DYHFileUploader's natives: FTP and S3 uploads over libcurl
#include <jni.h>
#include <curl/curl.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#define O(k,v) curl_easy_setopt(c,CURLOPT_##k,v)
#define H(...) sprintf(b,__VA_ARGS__),h=curl_slist_append(h,b)
#define E (*e)->
#define F(o,n,s) E GetFieldID(e,E GetObjectClass(e,o),n,s)
#define SF(T,n,s,v) E Set##T##Field(e,i,F(i,n,s),v)
#define TF(T,n,s) E Get##T##Field(e,t,F(t,n,s))
#define NF F(o,"nativeFileUploader","J")
#define J(r,n,...) r Java_com_alnelix_dyhfileuploader_DYHFileUploader_##n(JNIEnv*e,jobject o,##__VA_ARGS__){U*u=(U*)E GetLongField(e,o,NF);
enum{RU,LU,US,PW,BN,RN,FK,HO,AK,SK,UI,NS};
static char*SN[]={"remoteUrl","localUrl","user","password","bucketName","regionName","fileKey","host","awsAccessKey","awsSecretKey","uploadId"};
typedef struct{char*s[NS],*uid,*b;size_t bn;int type,mode,resume,res,fd,st;volatile int run,stop;long to,psz,total,done,sent,code;double t0,t1;pthread_t th;jobject o;JNIEnv*e;}U;
typedef struct{char*tag;long off,len,pos;}P;
static JavaVM*vm;
static __thread U*u;
static double now(){struct timespec t;clock_gettime(CLOCK_MONOTONIC,&t);return t.tv_sec+t.tv_nsec/1e9;}
static void fill(JNIEnv*e,jobject i,U*u){
 double t=(u->run?now():u->t1)-u->t0,v=u->sent/t;
 SF(Long,"totalBytes","J",u->total);SF(Long,"uploadedBytes","J",u->done);SF(Long,"httpStatusCode","J",u->code);SF(Int,"status","I",u->st);
 SF(Double,"timeUsed","D",t);SF(Double,"speed","D",v);SF(Double,"timeRemain","D",v>0?(u->total-u->done)/v:-1);
 SF(Object,"uploadId","Ljava/lang/String;",u->uid?E NewStringUTF(e,u->uid):0);
}
static void upd(){
 JNIEnv*e=u->e;jobject o=u->o;E PushLocalFrame(e,16);
 fill(e,E GetObjectField(e,o,F(o,"info","Lcom/alnelix/dyhfileuploader/DYHFileUploadInfo;")),u);
 E CallVoidMethod(e,o,E GetMethodID(e,E GetObjectClass(e,o),"InfoUpdatedCallback","()V"));E PopLocalFrame(e,0);
}
static size_t rd(char*b,size_t s,size_t n,P*p){
 long k=pread(u->fd,b,s*n<p->len-p->pos?s*n:p->len-p->pos,p->off+p->pos);
 p->pos+=k,u->done+=k,u->sent+=k;upd();return k;
}
static int sk(P*p,long o){u->done+=o-p->pos,p->pos=o;return 0;}
static int pr(){return u->stop;}
// An FTP upload, or an S3 part, start (post ""), list or completion
static int req(P*p,char*post){
 char**s=u->s,b[999],q[99]="";long r;CURL*c=curl_easy_init();struct curl_slist*h=0;struct curl_header*t;FILE*f=(free(u->b),open_memstream(&u->b,&u->bn));
 if(u->type){
  H("x-amz-content-sha256: UNSIGNED-PAYLOAD");if(s[HO])H("Host: %s",s[HO]);
  sprintf(b,"aws:amz:%s:s3",s[RN]),O(AWS_SIGV4,b);sprintf(b,"%s:%s",s[AK],s[SK]),O(USERPWD,b);
  if(p->len)sprintf(q,"partNumber=%ld&",p->off/u->psz+1);
  sprintf(b,"%s/%s/%s?%supload%s=%s",s[RU],s[BN],s[FK],q,u->uid?"Id":"s",u->uid?u->uid:""),O(URL,b);
 }else{
  O(URL,s[RU]),O(USERNAME,s[US]),O(PASSWORD,s[PW]),O(FTP_CREATE_MISSING_DIRS,1L),O(FTP_USE_EPSV,(long)(u->mode!=1)),O(RESUME_FROM_LARGE,(curl_off_t)-u->res);
  if(u->mode>1)O(FTPPORT,"-"),O(FTP_USE_EPRT,(long)(u->mode==2));
 }
 O(HTTPHEADER,h),O(TIMEOUT,u->to),O(WRITEDATA,f),O(NOPROGRESS,0L),O(XFERINFOFUNCTION,pr);
 O(READFUNCTION,rd),O(READDATA,p),O(SEEKFUNCTION,sk),O(SEEKDATA,p);
 if(post)O(POSTFIELDS,post);else if(p->len||!u->type)O(UPLOAD,1L),O(INFILESIZE_LARGE,(curl_off_t)p->len);
 int x=curl_easy_perform(c);curl_easy_getinfo(c,CURLINFO_RESPONSE_CODE,&r);
 if(!curl_easy_header(c,"ETag",0,CURLH_HEADER,-1,&t))p->tag=strdup(t->value);
 if(u->type)u->code=r;
 curl_easy_cleanup(c),curl_slist_free_all(h),fclose(f);return x||u->type&&r/100!=2;
}
static char*xml(char*x,char*n){char b[99];sprintf(b,"<%s>",n);return(x=strstr(x,b))?(x+=strlen(b),strndup(x,strcspn(x,"<"))):0;}
static void*work(U*w){
 u=w,u->th=pthread_self();(*vm)->AttachCurrentThread(vm,(void**)&u->e,0);
 long g=u->type?u->psz:u->total+1,n=(u->total+g-1)/g,k,r=0;P q={0},*p=calloc(n+1,sizeof(P));char*x,*t;size_t z;FILE*f;
 for(k=0;k<n;k++)p[k].off=k*g,p[k].len=u->total-k*g<g?u->total-k*g:g;
 if(u->type){
  if(!u->res||u->s[UI])free(u->uid),u->uid=u->res?strdup(u->s[UI]):0;
  if(!(r=req(&q,u->uid?0:""))&&!u->uid)u->uid=xml(u->b,"UploadId");
  else for(t=u->b;(t=strstr(t,"<PartNumber>"));t++)if((k=atol(t+12)-1)>=0&&k<n)p[k].tag=xml(t,"ETag");
 }
 for(k=0;!r&&!u->stop&&k<n;k++)if(p[k].tag)u->done+=p[k].len;else r=req(p+k,0);
 if(!r&&!u->stop&&u->type){
  f=open_memstream(&x,&z);fputs("<CompleteMultipartUpload>",f);
  for(k=0;k<n;k++)fprintf(f,"<Part><PartNumber>%ld</PartNumber><ETag>%s</ETag></Part>",k+1,p[k].tag);
  fputs("</CompleteMultipartUpload>",f);fclose(f);r=req(&q,x);free(x);
 }
 for(k=0;k<n;k++)free(p[k].tag);
 free(p);close(u->fd);u->t1=now(),u->st=u->stop?2:r?4:3;upd();u->run=0;(*vm)->DetachCurrentThread(vm);return 0;
}
J(jboolean,init,jint t)
 if(t&&t!=10)return 0;
 u=calloc(1,sizeof(U));u->type=t,u->o=E NewGlobalRef(e,o);E GetJavaVM(e,&vm);E SetLongField(e,o,NF,(long)u);return 1;
}
J(jboolean,setTask,jobject t)
 if(!u)return 0;
 for(int k=0;k<NS;k++){
  jstring j=TF(Object,SN[k],"Ljava/lang/String;");const char*c=j?E GetStringUTFChars(e,j,0):0;
  free(u->s[k]),u->s[k]=c?strdup(c):0;if(c)E ReleaseStringUTFChars(e,j,c);
 }
 u->resume=TF(Boolean,"resume","Z"),u->mode=TF(Int,"FTPMode","I"),u->to=TF(Long,"timeOut","J"),u->psz=TF(Long,"uploadPartSize_S3","J");
 return 1;
}
J(jboolean,getInfo,jobject i)if(u)fill(e,i,u);return!!u;}
J(jboolean,start,jboolean res)
 if(!u||!u->s[LU]||u->run)return 0;
 if((u->fd=open(u->s[LU],O_RDONLY))<0)return u->st=4,0;
 u->total=lseek(u->fd,0,SEEK_END),u->done=u->sent=u->code=u->stop=0,u->res=res&&u->resume,u->st=u->run=1,u->t0=now();
 pthread_create(&u->th,0,(void*)work,u);pthread_detach(u->th);return 1;
}
J(void,stop)if(u&&(u->stop=1)&&!pthread_equal(u->th,pthread_self()))while(u->run)usleep(1000);}
J(void,release)
 if(!u)return;
 u->stop=1;while(u->run)usleep(1000);
 for(int k=0;k<NS;k++)free(u->s[k]);
 free(u->uid),free(u->b),E DeleteGlobalRef(e,u->o),free(u);E SetLongField(e,o,NF,0);
}
