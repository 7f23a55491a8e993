// The natives of DYHFileUploader, over libcurl
#include <jni.h>
#include <curl/curl.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#define O(k,v) curl_easy_setopt(c,CURLOPT_##k,v)
#define H(...) sprintf(b,__VA_ARGS__),p->h=curl_slist_append(p->h,b)
#define E (*e)->
#define F(o,n,s) E GetFieldID(e,E GetObjectClass(e,o),n,s)
#define SF(T,n,s,v) E Set##T##Field(e,i,F(i,n,s),v)
#define TF(T,n,s) E Get##T##Field(e,t,F(t,n,s))
#define NF F(o,"nativeFileUploader","J")
#define J(r,n,...) r Java_com_alnelix_dyhfileuploader_DYHFileUploader_##n(JNIEnv*e,jobject o,##__VA_ARGS__){U*u=(U*)E GetLongField(e,o,NF);
enum{RU,LU,US,PW,SI,TU,BN,RN,FK,HO,AK,SK,UI,NS};
static char*SN[]={"remoteUrl","localUrl","user","password","sessionID","uploadTrunkInfoURL","bucketName","regionName","fileKey","host","awsAccessKey","awsSecretKey","uploadId"};
typedef struct{char*s[NS],*trunk,*migr,*uid;int type,mode,resume,conc,res,fd,st;volatile int run,stop;long to,seg,maxc,psz,total,done,sent,code;double t0;pthread_t th;jobject o;JNIEnv*e;}U;
typedef struct{CURL*c;struct curl_slist*h;FILE*f;char*b,*tag,*post;size_t bn;long off,len,pos,held;}P;
static JavaVM*vm;
static __thread U*u;
static double now(){struct timespec t;clock_gettime(CLOCK_MONOTONIC,&t);return t.tv_sec+t.tv_nsec/1e9;}
static void fill(JNIEnv*e,jobject i,U*u){
 double t=now()-u->t0,v=u->sent/t;char*s[]={u->trunk,u->migr,u->uid},*n[]={"uploadTrunkInfo","uploadMigrateInfo","uploadId"};
 SF(Long,"totalBytes","J",u->total);SF(Long,"uploadedBytes","J",u->done);SF(Long,"httpStatusCode","J",u->code);SF(Int,"status","I",u->st);
 SF(Double,"timeUsed","D",t);SF(Double,"speed","D",v);SF(Double,"timeRemain","D",v>0?(u->total-u->done)/v:-1);
 for(int k=0;k<3;k++)SF(Object,n[k],"Ljava/lang/String;",s[k]?E NewStringUTF(e,s[k]):0);
}
static void upd(){
 JNIEnv*e=u->e;jobject o=u->o;E PushLocalFrame(e,9);
 fill(e,E GetObjectField(e,o,F(o,"info","Lcom/alnelix/dyhfileuploader/DYHFileUploadInfo;")),u);
 E CallVoidMethod(e,o,E GetMethodID(e,E GetObjectClass(e,o),"InfoUpdatedCallback","()V"));E PopLocalFrame(e,0);
}
static size_t rd(char*b,size_t s,size_t n,P*p){
 long k=pread(u->fd,b,s*n<p->len-p->pos?s*n:p->len-p->pos,p->off+p->pos);
 p->pos+=k,u->done+=k,u->sent+=k;upd();return k;
}
static int sk(P*p,long o){u->done+=o-p->pos,p->pos=o;return 0;}
static CURL*bd(P*p){
 char**s=u->s,b[999],q[99]="",*url=s[RU];CURL*c=p->c=curl_easy_init();
 if(u->type==1){
  if(p->len){H("Content-Type: application/octet-stream");H("Content-Disposition: attachment; filename=\"%s\"",strrchr(s[LU],'/')+1);H("X-Content-Range: bytes %ld-%ld/%ld",p->off,p->off+p->len-1,u->total);}
  else url=s[TU];
  H("Session-ID: %s",s[SI]);
 }else if(u->type){
  H("x-amz-content-sha256: UNSIGNED-PAYLOAD");if(s[HO])H("Host: %s",s[HO]);
  sprintf(b,"aws:amz:%s:s3",s[RN]),O(AWS_SIGV4,b);sprintf(b,"%s:%s",s[AK],s[SK]),O(USERPWD,b);
  if(p->len)sprintf(q,"partNumber=%ld&",p->off/u->psz+1);
  sprintf(url=b,"%s/%s/%s?%supload%s=%s",s[RU],s[BN],s[FK],q,u->uid?"Id":"s",u->uid?u->uid:"");
 }else{
  O(USERNAME,s[US]),O(PASSWORD,s[PW]),O(FTP_CREATE_MISSING_DIRS,1L),O(FTP_USE_EPSV,(long)(u->mode!=1));
  if(u->mode>1)O(FTPPORT,"-"),O(FTP_USE_EPRT,(long)(u->mode==2));
  if(u->res)O(RESUME_FROM_LARGE,(curl_off_t)-1);
 }
 O(URL,url),O(HTTPHEADER,p->h),O(TIMEOUT,u->to),O(WRITEDATA,p->f=open_memstream(&p->b,&p->bn));
 O(READFUNCTION,rd),O(READDATA,p),O(SEEKFUNCTION,sk),O(SEEKDATA,p);
 if(p->post)O(POSTFIELDS,p->post);
 else if(u->type==1&&p->len)O(POST,1L),O(POSTFIELDSIZE_LARGE,(curl_off_t)p->len);
 else if(p->len||!u->type)O(UPLOAD,1L),O(INFILESIZE_LARGE,(curl_off_t)p->len);
 return c;
}
static void fin(CURLM*m,P*p){curl_multi_remove_handle(m,p->c),curl_easy_cleanup(p->c),curl_slist_free_all(p->h),fclose(p->f),p->c=0,p->h=0;}
static int go(P*p,int n,int lim){
 CURLM*m=curl_multi_init();CURLMsg*g;int k=0,a=0,r=0,x;long s;struct curl_header*h;
 while(!r&&!u->stop&&(k<n||a)){
  for(;a<lim&&k<n;k++)if(p[k].held)u->done+=p[k].len;else curl_multi_add_handle(m,bd(p+k)),a++;
  curl_multi_perform(m,&x),curl_multi_poll(m,0,0,100,0);
  while((g=curl_multi_info_read(m,&x))){
   P*q=p;while(q->c!=g->easy_handle)q++;
   curl_easy_getinfo(q->c,CURLINFO_RESPONSE_CODE,&s);
   if(!curl_easy_header(q->c,"ETag",0,CURLH_HEADER,-1,&h))q->tag=strdup(h->value);
   if(u->type)u->code=s;
   r=g->data.result||u->type&&s/100!=2;fin(m,q),a--;
   if(!r&&u->type==1&&q->len){char**d=s==201?&u->trunk:&u->migr;free(*d),*d=q->b;}
  }
 }
 for(k=0;k<n;k++)if(p[k].c)fin(m,p+k);
 curl_multi_cleanup(m);return r||u->stop;
}
static char*xml(char*x,char*n){char b[99];sprintf(b,"<%s>",n);return x&&(x=strstr(x,b))?(x+=strlen(b),strndup(x,strcspn(x,"<"))):0;}
static void*work(U*w){
 u=w,u->th=pthread_self();(*vm)->AttachCurrentThread(vm,(void**)&u->e,0);
 int h=u->type==1,s3=u->type>1;long g=s3?u->psz:h?u->seg:u->total+1,n=(u->total+g-1)/g,k,r,a,b;P q={0},*p=calloc(n+1,sizeof(P));char*x,*t;
 for(k=0;k<n;k++)p[k].off=k*g,p[k].len=u->total-k*g<g?u->total-k*g:g;
 if(s3&&(!u->res||u->s[UI]))free(u->uid),u->uid=u->res?strdup(u->s[UI]):0;
 q.post=s3&&!u->uid?"":0;
 r=(s3||h&&u->res&&u->s[TU])&&go(&q,1,1);
 if(h&&q.b)free(u->trunk),u->trunk=q.b;
 else if(s3&&!u->uid)u->uid=xml(q.b,"UploadId");
 else for(t=q.b;t&&(t=strstr(t,"<PartNumber>"));t++)if((k=atol(t+12)-1)>=0&&k<n)p[k].held=1,p[k].tag=xml(t,"ETag");
 for(k=0;h&&u->res&&k<n;k++)for(t=u->trunk;t&&sscanf(t,"%ld-%ld",&a,&b)==2;t=strchr(t,','),t=t?t+1:0)p[k].held|=a<=p[k].off&&p[k].off+p[k].len<=b+1;
 if(!r&&!(r=go(p,n,h&&u->conc&&u->maxc>1?u->maxc:1))&&s3){
  q=(P){.post=x=malloc(n*200+99)};strcpy(x,"<CompleteMultipartUpload>");
  for(k=0;k<n;k++)sprintf(x+strlen(x),"<Part><PartNumber>%ld</PartNumber><ETag>%s</ETag></Part>",k+1,p[k].tag);
  strcat(x,"</CompleteMultipartUpload>");r=go(&q,1,1);free(x);
 }
 free(p);close(u->fd);u->st=u->stop?2:r?4:3;upd();u->run=0;(*vm)->DetachCurrentThread(vm);return 0;
}
J(jboolean,init,jint t)
 if(t&&t!=1&&t!=10)return 0;
 u=calloc(1,sizeof(U));u->type=t,u->o=E NewGlobalRef(e,o);E GetJavaVM(e,&vm);E SetLongField(e,o,NF,(long)u);return 1;
}
J(jboolean,setTask,jobject t)
 for(int k=0;u&&k<NS;k++){
  jstring j=TF(Object,SN[k],"Ljava/lang/String;");const char*c=j?E GetStringUTFChars(e,j,0):0;
  free(u->s[k]),u->s[k]=c?strdup(c):0;if(c)E ReleaseStringUTFChars(e,j,c);
 }
 if(u)u->resume=TF(Boolean,"resume","Z"),u->conc=TF(Boolean,"concurrent","Z"),u->mode=TF(Int,"FTPMode","I"),u->to=TF(Long,"timeOut","J"),
  u->seg=TF(Long,"segmentSize_HTTP","J"),u->maxc=TF(Long,"maxConcurrentCount","J"),u->psz=TF(Long,"uploadPartSize_S3","J");
 return!!u;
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
 free(u->trunk),free(u->migr),free(u->uid),E DeleteGlobalRef(e,u->o),free(u);E SetLongField(e,o,NF,0);
}
